/*
 * Tests Reptile's fetching by running a local HTTP server and reading a temporary file, and tests
 * its selection, attribute, text, removal and clearing helpers on a small in-memory jsoup
 * document. The server starts once before all tests on a loopback port and stops after them. The
 * base field holds the server's root URL. Because doc and box are instance fields, JUnit builds
 * them fresh for each test, so the mutating remove and clear tests do not affect the others.
 */
package com.galnoria.reptile.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReptileTest {

    private static final Charset GBK = Charset.forName("GBK");
    /**
     * The meta tag names GBK and the bytes are encoded in GBK, so a decoder that used another
     * charset would garble the title.
     */
    private static final String PAGE = "<html><head><meta charset=\"GBK\"><title>爬虫</title></head>"
            + "<body><a href=\"next.html\">下一页</a></body></html>";

    private static HttpServer server;
    private static String base;
    private final Reptile reptile = new Reptile();
    /**
     * Inside box are its own text "head", p.c with "one", a plain p with "two", and a span whose
     * only text is a space. A data-blank attribute holds only spaces, and these blank values feed
     * the null-result tests.
     */
    private final Document doc = Jsoup.parse("<div id=\"box\" class=\"c\" data-blank=\"  \">"
            + "head<p class=\"c\">one</p><p>two</p><span> </span></div>");
    private final Element box = doc.getElementById("box");

    @BeforeAll
    static void serve() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", it -> {
            boolean found = it.getRequestURI().getPath().equals("/page.html");
            byte[] body = found ? PAGE.getBytes(GBK) : new byte[0];
            it.getResponseHeaders().set("Content-Type", "text/html");
            // Any path other than /page.html gets a 404 with an empty body, and length -1 tells
            // HttpServer that no body follows.
            it.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = it.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void resolveDetectsCharsetAndReportsHttpErrors() throws IOException {
        assertEquals("爬虫", reptile.resolve(base + "page.html", Document::title));
        // A 404 response must surface as an IOException rather than as an empty document.
        assertThrows(IOException.class, () -> reptile.resolve(base + "missing.html", Document::title));
    }

    @Test
    void resolveDecodesNamedCharsetAndResolvesLinks(@TempDir Path dir) throws IOException {
        Path page = Files.write(dir.resolve("page.html"), PAGE.getBytes(GBK));
        String url = page.toUri().toURL().toString();
        assertEquals("爬虫", reptile.resolve(url, GBK, Document::title));
        // abs:href resolves next.html against the file URL, so only the last path segment differs.
        assertEquals(url.replace("page.html", "next.html"),
                reptile.resolve(url, GBK, it -> it.selectFirst("a").attr("abs:href")));
        // Null means UTF-8 even though the page itself names GBK.
        Files.write(page, PAGE.getBytes(StandardCharsets.UTF_8));
        assertEquals("爬虫", reptile.resolve(url, null, Document::title));
    }

    @Test
    void selectOnePassesFirstMatchOnly() {
        assertEquals("one", reptile.selectOne(box, "p", Element::text));
        assertNull(reptile.selectOne(box, "table", it -> fail("no match must not call the processor")));
    }

    @Test
    void selectAllDropsNullResults() {
        assertEquals(List.of("one", "two"), reptile.selectAll(box, "p", Element::text));
        // The processor returns null for p.c, and that entry is dropped instead of being kept,
        // leaving only "two".
        assertEquals(List.of("two"), reptile.selectAll(box, "p", it -> it.hasClass("c") ? null : it.text()));
        assertTrue(reptile.selectAll(box, "table", Element::text).isEmpty());
    }

    @Test
    void attrReadsOwnOrFirstMatch() {
        assertEquals("box!", reptile.attr(box, "id", it -> it + "!"));
        // A blank selector makes attr read box's own attribute, as if no selector were given.
        assertEquals("box", reptile.attr(box, " ", "id", null));
        assertEquals("c", reptile.attr(box, "p", "class", null));
    }

    @Test
    void textReadsOwnOrFirstMatch() {
        assertEquals("ONE", reptile.text(box, "p", String::toUpperCase));
        // The text includes descendants with whitespace normalized, so the span's lone space adds
        // nothing.
        assertEquals("head one two", reptile.text(box, null));
    }

    @Test
    void blankOrMissingGivesNullWithoutCallingProcessor() {
        assertNull(reptile.attr(box, "data-blank", it -> fail("blank")));
        assertNull(reptile.attr(box, "p", "data-none", it -> fail("missing")));
        assertNull(reptile.attr(box, "table", "id", it -> fail("no match")));
        assertNull(reptile.text(box, "span", it -> fail("blank text")));
        assertNull(reptile.text(box, "table", it -> fail("no match")));
    }

    @Test
    void removeMatchesItselfOrDetaches() {
        // Each selector is applied, removing the span and p.c. Afterwards "div" matches box
        // itself, and removing it detaches box from doc.
        reptile.remove(box, "span", "p.c");
        assertEquals("head two", box.text());
        reptile.remove(box, "div");
        assertNull(doc.getElementById("box"));
        Element p = Jsoup.parse("<p>x</p>").selectFirst("p");
        Element body = p.parent();
        // With no selectors, the element itself is detached from its parent.
        reptile.remove(p);
        assertTrue(body.children().isEmpty());
    }

    @Test
    void clearKeepsOwnTextAndIgnoresNull() {
        // Child elements are removed but the direct text node stays, so "head" remains.
        reptile.clear(box);
        assertTrue(box.children().isEmpty());
        assertEquals("head", box.text());
        reptile.clear(null);
    }
}
