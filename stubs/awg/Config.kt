// Stand-in for the AmneziaWG config parser (org.amnezia.awg.config): reads the [Interface] and
// [Peer] sections of a tunnel config and refuses a config without them.
package org.amnezia.awg.config

import java.io.IOException
import java.io.InputStream

class Config private constructor(private val sections: Map<String, Map<String, String>>) {
    companion object {
        @JvmStatic
        fun parse(stream: InputStream): Config {
            val sections = HashMap<String, HashMap<String, String>>()
            var cur: HashMap<String, String>? = null
            stream.bufferedReader().forEachLine { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.startsWith("[")) cur = sections.getOrPut(line.trim('[', ']').lowercase()) { HashMap() }
                else if (line.isNotEmpty()) {
                    val (k, v) = line.split('=', limit = 2).takeIf { it.size == 2 } ?: throw IOException("bad line: $line")
                    (cur ?: throw IOException("line outside a section: $line"))[k.trim()] = v.trim()
                }
            }
            if ("interface" !in sections || "peer" !in sections) throw IOException("[Interface] and [Peer] are required")
            return Config(sections)
        }
    }
}
