/*
 * Stand-in for the satellite image server, which can't be had here: a small working replacement
 * that draws its own pictures. JDK only; binds 127.0.0.1.
 *
 *     java stubs/SatelliteServer.java PORT
 *
 * GET <dir>/satellite2_png.php?param=1&width=W&height=H&random=R&number=N&resolution=B&x0=X&y0=Y&zoom=Z
 *     draws N frames of W x H pixels of the region at (X, Y), at zoom Z (3 the widest view, 1 the
 *     closest), each stamped with its time in UTC, 30 minutes apart and ending now, with colours
 *     reduced to B bits (8, 16 or 32). It keeps <dir>/tmp/R/sat.png, all frames stacked top to
 *     bottom, oldest first, and <dir>/tmp/R/8.png, the newest frame.
 * GET <dir>/tmp/R/<name>.png
 *     that picture, or 404.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SatelliteServer {

    static final long FRAME_STEP_MS = 30 * 60 * 1000;

    /** The pictures built so far, by path. */
    static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SatelliteServer::handle);
        server.start();
        System.out.println("Satellite image server stand-in on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "image/png";
        byte[] body;
        try {
            if (path.endsWith("/satellite2_png.php")) {
                body = build(path.substring(0, path.lastIndexOf('/')), query(exchange.getRequestURI().getRawQuery()));
                type = "text/plain";
            } else {
                body = pictures.get(path);
                if (body == null) {
                    status = 404;
                    body = "Not found\n".getBytes();
                    type = "text/plain";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body = ("Bad request: " + e + "\n").getBytes();
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            values.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return values;
    }

    /** Draws the frames that the request asks for and keeps the sprite and the newest frame. */
    static byte[] build(String dir, Map<String, String> request) {
        int width = Integer.parseInt(request.get("width"));
        int height = Integer.parseInt(request.get("height"));
        int number = Integer.parseInt(request.get("number"));
        int bits = Integer.parseInt(request.get("resolution"));
        int x0 = Integer.parseInt(request.get("x0"));
        int y0 = Integer.parseInt(request.get("y0"));
        int zoom = Integer.parseInt(request.get("zoom"));
        String tmp = dir + "/tmp/" + request.get("random") + "/";

        long now = System.currentTimeMillis();
        BufferedImage sprite = new BufferedImage(width, height * number, BufferedImage.TYPE_INT_RGB);
        BufferedImage newest = null;
        for (int i = 0; i < number; i++) {
            newest = frame(width, height, x0, y0, zoom, now - (number - 1 - i) * FRAME_STEP_MS, bits);
            sprite.getGraphics().drawImage(newest, 0, i * height, null);
        }
        pictures.put(tmp + "sat.png", png(sprite));
        pictures.put(tmp + "8.png", png(newest));
        return ("Built " + number + " frames of " + width + "x" + height + "\n").getBytes();
    }

    /** One frame: sea, land and clouds around (x0, y0), zoom units a pixel, at this time. */
    static BufferedImage frame(int width, int height, int x0, int y0, int zoom, long time, int bits) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        double hours = time / 3600000.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double worldX = x0 + (x - width / 2) * zoom;
                double worldY = y0 + (y - height / 2) * zoom;
                double cloud = Math.sin(worldX / 23 + hours * 1.5) * Math.cos(worldY / 17 - hours)
                        + Math.sin((worldX + worldY) / 41 + hours / 2);
                int rgb;
                if (cloud > 0.5) {
                    int grey = (int) Math.min(255, 150 + cloud * 60);
                    rgb = grey << 16 | grey << 8 | grey;
                } else if (Math.sin(worldX / 90) + Math.cos(worldY / 70) > 0.3) {
                    rgb = 0x3a7d2c;
                } else {
                    rgb = 0x1d4e89;
                }
                image.setRGB(x, y, rgb);
            }
        }
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        Graphics2D g = image.createGraphics();
        g.setColor(Color.YELLOW);
        g.drawString(stamp.format(new Date(time)), 2, height - 3);
        g.dispose();

        // 8 bits keep 3-3-2 bits of red, green and blue, 16 bits keep 5-6-5, 32 bits keep all
        int mask = bits == 8 ? 0xe0e0c0 : bits == 16 ? 0xf8fcf8 : 0xffffff;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, image.getRGB(x, y) & mask);
            }
        }
        return image;
    }

    static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
