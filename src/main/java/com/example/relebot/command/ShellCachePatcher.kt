package com.example.relebot.command

import org.json.JSONArray
import org.json.JSONObject

/**
 * Правка кэшированных «оболочек» (DR, пул расписаний, RR флаги) по ответу WW.
 */
object ShellCachePatcher {
    /**
     * The WW reply echoes each written flag array (besides ok:1 and the header). Only arrays the
     * shell already holds are replaced, so each shell keeps its own set of keys.
     */
    fun mergeFlagsInto(shell: JSONObject, delta: JSONObject) {
        val keys = delta.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = delta.opt(key)
            if (value is JSONArray && shell.has(key)) {
                shell.put(key, value)
            }
        }
    }
}
