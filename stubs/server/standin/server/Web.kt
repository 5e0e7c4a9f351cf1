// Stand-in game server for tests and local runs (not the real service): pages, tiny PNGs, multipart upload parsing.
package standin.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal object Png {
    init {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    }

    /** A solid PNG of the given colour ("#RRGGBB") and size. */
    fun solid(color: String, width: Int, height: Int): ByteArray {
        val c = try { Color.decode(color) } catch (e: Exception) { Color.GRAY }
        val img = BufferedImage(width.coerceIn(1, 512), height.coerceIn(1, 512), BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        try {
            g.color = c
            g.fillRect(0, 0, img.width, img.height)
        } finally {
            g.dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}

internal object Html {
    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun page(title: String, body: String) = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(title)}</title>
<style>body{margin:0;font-family:sans-serif;background:#0b3d1a;color:#fff;text-align:center}
.Tob_bar{background:#062;padding:8px}.logo_area{padding:8px}button{font-size:18px;margin:6px;padding:8px 16px}</style>
</head><body>
$body
</body></html>
"""

    /** The kick-off / tournament game page. */
    fun game(mode: Int, username: String, balance: Double, ranking: Int): String = page("Kick off", """
<div class="Tob_bar">Stand-in game server</div>
<div class="logo_area"><span>Kick Off</span></div>
<div id="game" data-mode="$mode" data-user="${esc(username)}">
<h2>${if (mode == 2) "Tournament" else "Kick Off"}</h2>
<p>Player: <b id="user">${esc(username)}</b></p>
<p>Balance: <b id="balance">${balance.toLong()}</b></p>
<p>Ranking: <b id="ranking">${if (ranking > 0) ranking.toString() else "-"}</b></p>
<button id="kick">Kick</button>
</div>""")

    fun miniGame(id: Int, name: String, username: String, rulesJson: String): String = page(name, """
<h2>${esc(name)}</h2>
<p>Player: <b>${esc(username)}</b></p>
<p>Score: <b id="score">0</b></p>
<button id="hit" onclick="hit()">Hit</button> <button id="finish" onclick="finish()">Finish</button> <button onclick="goBack()">Back</button>
<script>
var rules = $rulesJson, score = 0, offered = [];
function initData(r) { try { offered = JSON.parse(r); } catch (e) { offered = []; } }
function resume() {}
function hit() { score += 5; document.getElementById('score').textContent = score; }
function earned(s) { var best = null; rules.forEach(function (r) { if (r.minScore <= s && (!best || r.minScore > best.minScore)) best = r; }); return best ? best.rewards : []; }
function finish() { if (window.Android) Android.claimReward(score, JSON.stringify(earned(score))); }
function goBack() { if (window.Android) Android.back(); }
window.onload = function () { if (window.Android) Android.gameInit(); };
</script>
<p id="game-id" data-id="$id"></p>""")

    fun referral(code: String, known: Boolean): String = page("Referral", """
<h2>Join me in the game</h2>
<p>Referral code: <b id="code">${esc(code)}</b></p>
<p>${if (known) "Enter this code in the promotion screen." else "This referral code is unknown."}</p>""")

    fun error(reason: String): String = page("Error", """
<h2>Game unavailable</h2><p id="reason">${esc(reason)}</p>""")
}

/** One part of a multipart/form-data body. */
internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray)

internal object Multipart {
    fun boundary(contentType: String?): String? = contentType?.split(";")?.map { it.trim() }
        ?.firstOrNull { it.startsWith("boundary=", ignoreCase = true) }?.substringAfter("=")?.trim('"')

    fun parse(body: ByteArray, boundary: String): List<Part> {
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = mutableListOf<Part>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            if (start + 1 < body.size && body[start] == '\r'.code.toByte() && body[start + 1] == '\n'.code.toByte()) start += 2
            val next = indexOf(body, delim, start)
            if (next < 0) break
            var end = next
            if (end >= 2 && body[end - 2] == '\r'.code.toByte() && body[end - 1] == '\n'.code.toByte()) end -= 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), start)
            if (headerEnd in start until end) {
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
                val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
                val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
                val name = param(disposition, "name")
                if (name != null) parts += Part(name, param(disposition, "filename"), type, body.copyOfRange(headerEnd + 4, end))
            }
            pos = next
        }
        return parts
    }

    private fun param(header: String, key: String): String? =
        Regex(";\\s*" + key + "=(\"([^\"]*)\"|([^;\\s]*))", RegexOption.IGNORE_CASE).find(header)
            ?.let { it.groups[2]?.value ?: it.groups[3]?.value }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        var i = from
        outer@ while (i <= hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) { i++; continue@outer }
            return i
        }
        return -1
    }
}
