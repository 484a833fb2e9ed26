// Stand-in for the sky eraser's prediction server: finds the sky of a posted photo by its colours.
package yo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * POST url/predict with a JPEG photo: a PNG of the photo's size, white where the photo is sky,
 * black elsewhere. Sky is a pixel both bluer (blue above red and green) and brighter than the
 * photo's average; 400 for a body that is no image.
 */
public final class SkyEraserServerStub extends StubServer {
    public static SkyEraserServerStub start() {
        return listen(new SkyEraserServerStub());
    }

    @Override
    protected Answer answer(Map<String, String> query) {
        return error(404, "notFound", "POST /predict only");
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/predict".equals(exchange.getRequestURI().getPath())) {
            super.handle(exchange);
            return;
        }
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        if (photo == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        int w = photo.getWidth(), h = photo.getHeight();
        double[] blueness = new double[w * h], brightness = new double[w * h];
        double blue = 0, bright = 0;
        for (int i = 0; i < w * h; i++) {
            int rgb = photo.getRGB(i % w, i / w), r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
            blueness[i] = b - Math.max(r, g);
            brightness[i] = 0.299 * r + 0.587 * g + 0.114 * b;
            blue += blueness[i];
            bright += brightness[i];
        }
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < w * h; i++) {
            boolean sky = blueness[i] > 0 && blueness[i] > blue / (w * h) && brightness[i] >= bright / (w * h);
            mask.setRGB(i % w, i / w, sky ? 0xFFFFFF : 0);
        }
        sendImage(exchange, mask, "png");
    }
}
