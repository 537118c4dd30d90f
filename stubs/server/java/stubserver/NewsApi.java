// Stand-in for the app's backend (stubs/), written for this project: the news feed and the banner strip.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * news/getNews (pages of PAGE items after skip_count, newest publishDate first; only shown items, for
 * every account or those in the item's "accountIds"), news/getNewsById, news/getBanners and the banner
 * images (GET /api/v2/news/image/ID.png, a PNG drawn here in the banner's "color"). Data: "news", "banners".
 */
public final class NewsApi implements Api {
    static final int PAGE = 10;

    @Override
    public void register(Router r) {
        r.post("/api/v2/news/getNews", this::feed);
        r.post("/api/v2/news/getNewsById", this::byId);
        r.post("/api/v2/news/getBanners", this::banners);
        r.get("/api/v2/news/image/*", this::image);
    }

    private static boolean forAccount(JsonNode item, ObjectNode account) {
        if (!item.has("accountIds")) return true;
        for (JsonNode id : item.path("accountIds")) if (id.asText().equals(account.path("id").asText())) return true;
        return false;
    }

    private static ObjectNode out(JsonNode n) {
        ObjectNode o = (ObjectNode) n.deepCopy();
        o.remove("accountIds");
        return o;
    }

    private Reply feed(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        int skip;
        try {
            skip = Integer.parseInt(q.param("skip_count").trim());
        } catch (NumberFormatException e) {
            skip = 0;
        }
        if (skip < 0) return Reply.error(400, "Неверный skip_count");
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode n : q.store.array("news"))
            if (n.path("show").asInt(1) == 1 && forAccount(n, a)) items.add(n);
        items.sort((x, y) -> y.path("publishDate").asText().compareTo(x.path("publishDate").asText()));
        ArrayNode page = Store.MAPPER.createArrayNode();
        for (int i = skip; i < items.size() && i < skip + PAGE; i++) page.add(out(items.get(i)));
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("news", page);
        return Reply.json(res);
    }

    private Reply byId(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ObjectNode n = q.store.find("news", "id", q.param("newsId"));
        if (n == null || !forAccount(n, a)) return Reply.error(404, "Новость не найдена");
        return Reply.json(out(n));
    }

    private Reply banners(Request q) {
        ObjectNode a = q.store.requireAccount(q, q.store.requireUser(q));
        ArrayNode list = Store.MAPPER.createArrayNode();
        for (JsonNode b : q.store.array("banners")) {
            if (!forAccount(b, a)) continue;
            list.addObject().put("id", b.path("id").asText()).put("name", b.path("name").asText(""))
                    .put("url", b.path("url").asText("")).put("isEnabled", b.path("isEnabled").asBoolean(true))
                    // relative: the app puts serverurl in front
                    .put("imagePath", "api/v2/news/image/" + b.path("id").asText() + ".png");
        }
        ObjectNode res = Store.MAPPER.createObjectNode();
        res.set("banners", list);
        return Reply.json(res);
    }

    private Reply image(Request q) throws IOException {
        String name = q.path.substring("/api/v2/news/image/".length());
        ObjectNode b = name.endsWith(".png") ? q.store.find("banners", "id", name.substring(0, name.length() - 4)) : null;
        if (b == null) return Reply.error(404, "Изображение не найдено");
        return Reply.file(name, "image/png", png(b.path("color").asText("#2E7D32"), 640, 240));
    }

    /** A PNG of one solid colour ("#RRGGBB"). */
    static byte[] png(String color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c;
        try {
            c = Color.decode(color);
        } catch (NumberFormatException e) {
            c = Color.GRAY;
        }
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
