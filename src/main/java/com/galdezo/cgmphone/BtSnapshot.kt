package com.galdezo.cgmphone

/**
 * BT 模式下的全局快照,只保存在内存里。
 */
data class BtSnapshot(
    val latestMgdl: Int,
    val latestTsMs: Long,
    val trend: String,
    val historyCount: Int,
    // telemetry 数据(原样 JSON 字符串)
    val telemetryJson: String = "",
    // pending 数据(原样 JSON 字符串)
    val pendingJson: String = "",
)
