package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The asset server: the list (v5.4/prod/maplst.txt) and each package (v5.4/prod/group/name/map.dat or
 * package.vpk), read from the files shipped in stubs/server/assets. Registered at the root, so it answers both
 * hosts: the primary's /assets/v5.4/prod/... and the mirror's /v5.4/prod/...
 */
public final class DownloadEndpoints implements StandInServer.Endpoints {
    public static final File FILES = new File("stubs/server/assets");
    private static final String PREFIX = "v5.4/prod/";
    /** While set (by a test), package files are held back until it opens, so a download can be caught running. */
    public static volatile CountDownLatch hold;

    @Override
    public boolean serve(HttpExchange exchange, String method, String path) throws IOException {
        String name = path.startsWith("assets/") ? path.substring("assets/".length()) : path;
        if (!"GET".equals(method) || !name.startsWith(PREFIX) || name.contains("..")) {
            return false;
        }
        File file = new File(FILES, name.substring(PREFIX.length()));
        if (!file.isFile()) {
            return false;
        }
        CountDownLatch latch = hold;
        if (latch != null && !name.endsWith("maplst.txt")) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        StandInServer.send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
        return true;
    }
}
