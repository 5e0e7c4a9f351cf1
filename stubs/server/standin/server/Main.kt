// Stand-in game server for tests and local runs (not the real service): command-line start.
package standin.server

import java.io.File
import java.util.concurrent.CountDownLatch

/** Usage: main [port] [data.json]. Prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 0
    val data = File(args.getOrNull(1) ?: "stubs/server/data.json")
    val server = StandInServer(data).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
    System.out.flush()
    CountDownLatch(1).await()
}
