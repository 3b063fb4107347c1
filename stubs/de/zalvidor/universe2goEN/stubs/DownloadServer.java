// Stand-in for the three servers the app downloads from (media host, comet data server, Celestrak),
// written for this project from the app's calls: a small HTTP server on 127.0.0.1 that serves
// the expansion zips main.22/patch.32 (images of one solid shape, silent clips, stored, padded to the sizes
// StartupViewController checks), comets.txt and stations.txt. Run: main(port, assetsDir).
package de.zalvidor.universe2goEN.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.zalvidor.universe2goEN.AppSettings;
import de.zalvidor.universe2goEN.global.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DownloadServer {

    static final long MAIN_SIZE = 238525748L, PATCH_SIZE = 77977324L;

    static final String PLANETS = "MOON MARS JUPITER SATURN VENUS MERCURY URANUS NEPTUNE PLUTO SUN";
    // one colour an image, so that its object can be told apart: bodies and symbols are discs
    static final String COLOURS = "MOON:d8d8d0 MARS:d0502a JUPITER:d8a868 SATURN:e8cc78 VENUS:f0e0a0 MERCURY:a09890"
            + " URANUS:8fd8e0 NEPTUNE:4070e0 PLUTO:b08870 SUN:ffd020 Comet:a0f0ff Planet:c8a060 Neb:40c070 PlNeb:30d0c0"
            + " DkNeb:806050 MulStr:ff90c0 Knot:e0e070 Star:c8c8c8 redStar:ff4030 redStar2:b02818 yellowStar:fff060"
            + " whiteStar:f4f8ff blueStar:7090ff orangeStar:ffa040 TargetCross:ffeb3b";
    static final String AUDIO = "Aliens Introduction1 Introduction2 MenuIntroduction1 MenuIntroduction2 QuizModus QuizSuccess"
            + " Quiz1Try Quiz2Try QuizFinalFailure QuizFinalFailure2 CancelAudio CalibrationFinished AltitudeCalibration"
            + " InclinationCalibration ScreenCalibration ScreenCalibrationConfirmation Electric background_music1 bloopDown"
            + " bloopUp solar_system_intro synth";

    // id|eccentricity|perihelion date (Julian day TT)|q AU|arg. of perihelion|node|inclination (J2000 deg)|magnitude|name
    // JPL Horizons osculating elements: Halley (JPL#74), 67P (K213/6), NEOWISE (JPL#30), magnitude M1;
    // Encke: S. Nakano, OAA NK 618 (1994 return), magnitude approximate.
    static final String COMETS = "ID|E|TP|Q|W|OM|IN|MAG|NAME\n"
            + "COM_1|0.9679221|2446469.6983|0.5751575|112.2128|59.0720|162.1951|5.5|1P/Halley\n"
            + "COM_2|0.8502126|2449392.9779|0.3309149|186.2703|334.7295|11.9405|11.5|2P/Encke\n"
            + "COM_511|0.6409081|2457247.5887|1.2432656|12.7982|50.1356|7.0403|12.9|67P/Churyumov-Gerasimenko\n"
            + "COM_C2020F3|0.9991780|2459034.1789|0.2946512|37.2787|61.0104|128.9375|12.1|C/2020 F3 (NEOWISE)\n";

    // a real ISS TLE of 2025-11-09 (Celestrak format)
    public static final String STATIONS = "ISS (ZARYA)             \n"
            + "1 25544U 98067A   25313.96830531  .00008626  00000+0  16179-3 0  9997\n"
            + "2 25544  51.6342 304.7042 0004075  52.7615 307.3745 15.49490024537771\n";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "src/main/assets");
        System.out.println("Stand-in servers on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String assetsDir) throws IOException {
        final Map<String, byte[]> media = mediaEntries(assetsDir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is matched, so any directory prefix is served alike.
            String name = path.substring(path.lastIndexOf('/') + 1);
            try {
                if (name.equals(Constants.kCometDataFilename)) send(exchange, COMETS.getBytes(StandardCharsets.US_ASCII));
                else if (name.equals(Constants.kSatelliteStationsDataFilename)) send(exchange, STATIONS.getBytes(StandardCharsets.US_ASCII));
                else if (name.startsWith("main.") && name.endsWith(".zip")) sendZip(exchange, media, MAIN_SIZE);
                else if (name.startsWith("patch.") && name.endsWith(".zip")) sendZip(exchange, new TreeMap<>(), PATCH_SIZE);
                else exchange.sendResponseHeaders(404, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    // points the app's three download settings at the running stand-in
    public static void setPreferences(HttpServer server) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppSettings.setPreference(base + "/downloads", Constants.kMediaServer_preference);
        AppSettings.setPreference(base + "/data/out/", Constants.kCometServer_preference);
        AppSettings.setPreference(base + "/NORAD/elements/", Constants.kSatelliteServer_preference);
    }

    static Map<String, byte[]> mediaEntries(String assetsDir) throws IOException {
        Map<String, byte[]> m = new TreeMap<>();
        byte[] mp3 = new byte[96 * 20];  // 20 silent MPEG-1 layer III frames, 32 kbit/s, 48 kHz, mono
        for (int i = 0; i < mp3.length; i += 96) {
            mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = 0x14; mp3[i + 3] = (byte) 0xC4;
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);  // 0.1 s, 8 kHz, 8 bit
        wav.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(800);
        while (wav.hasRemaining()) wav.put((byte) 0x80);

        for (String s : COLOURS.split(" ")) {
            String[] c = s.split(":");
            int rgb = Integer.parseInt(c[1], 16);
            // the target cross leaves the view's centre clear
            m.put("images/" + c[0] + ".png", png(64, 64, rgb, c[0].equals("TargetCross") ? "ring" : "disc"));
        }
        // light, as the blue labels of the Mars flight lie on them
        byte[] mars = png(64, 64, 0xf8c090, "disc"), path = png(64, 64, 0xc8d8f0, "disc");
        for (int i = 1; i <= 142; i++) m.put("images/Mars" + i + ".png", mars);
        for (int i = 1; i <= 127; i++) m.put("images/MarsPath" + i + ".png", path);
        // the five slices of the 11520 x 1390 panorama, each of its own dark shade under the green label
        for (int i = 0; i < 5; i++) m.put("images/MarsPanoramaFlag" + i + ".png", png(116, 70, 0x5a2e18 + i * 0x0a0604, "rect"));
        m.put("images/Mars360PanoramaFlag1Small.png", png(116, 70, 0x6a3a20, "rect"));
        for (String s : (AUDIO + " " + PLANETS).split(" ")) m.put(s + ".mp3", mp3);
        m.put("bloop.wav", wav.array());

        File strings = new File(assetsDir, "data/string.dat");
        if (strings.exists()) {
            // constellation art is drawn over its names, its alignment points (field 8) lie within 512 x 512
            byte[] art = png(512, 512, 0xb070ff, "ring"), deepSky = png(64, 64, 0x60a0d0, "disc");
            for (String line : new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8).split("\n")) {
                String[] f = line.split("\\|");
                byte[] image = f.length > 8 && !f[8].trim().isEmpty() ? art : deepSky;
                for (int i : new int[]{2, 5}) if (f.length > i && !f[i].trim().isEmpty()) m.put("images/" + f[i].trim(), image);
                if (f.length > 3 && !f[3].trim().isEmpty()) m.put(f[3].trim(), mp3);
                if (f.length > 6 && f[6].trim().endsWith(".mp3")) m.put(f[6].trim(), mp3);
            }
        }
        return m;
    }

    // an image of one solid shape on a clear ground: a disc, a ring open inside, or a filled rectangle
    static byte[] png(int width, int height, int rgb, String shape) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(rgb));
        int line = Math.max(4, width / 64);
        g.setStroke(new BasicStroke(line));
        if (shape.equals("disc")) g.fillOval(1, 1, width - 2, height - 2);
        else if (shape.equals("ring")) g.drawOval(line, line, width - 2 * line, height - 2 * line);
        else g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    static void sendZip(HttpExchange exchange, Map<String, byte[]> entries, long size) throws IOException {
        ByteArrayOutputStream unpadded = new ByteArrayOutputStream();
        writeZip(unpadded, entries, 0);
        exchange.sendResponseHeaders(200, size);
        writeZip(exchange.getResponseBody(), entries, size - unpadded.size());
    }

    // every entry STORED, then a STORED entry of zeros that brings the zip to its size
    static void writeZip(OutputStream out, Map<String, byte[]> entries, long pad) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.setMethod(ZipOutputStream.STORED);
        byte[] zeros = new byte[65536];
        CRC32 crc = new CRC32();
        for (long n = pad; n > 0; n -= zeros.length) crc.update(zeros, 0, (int) Math.min(n, zeros.length));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            CRC32 c = new CRC32();
            c.update(e.getValue());
            putEntry(zip, e.getKey(), e.getValue().length, c.getValue());
            zip.write(e.getValue());
        }
        putEntry(zip, "padding", pad, crc.getValue());
        for (long n = pad; n > 0; n -= zeros.length) zip.write(zeros, 0, (int) Math.min(n, zeros.length));
        zip.finish();
    }

    static void putEntry(ZipOutputStream zip, String name, long size, long crc) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1600000000000L);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc);
        zip.putNextEntry(entry);
    }
}
