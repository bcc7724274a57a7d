package com.galnoria.reptile.example;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.galnoria.reptile.core.Reptile;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ReptileExample {

    private static final Reptile REPTILE = new Reptile();

    /**
     * 抓取一个网页，打印其标题以及每个链接的文本和绝对地址
     *
     * @param args 网页地址，可选的字符集名称
     * @throws IOException IO异常
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: ReptileExample URL [CHARSET]");
            System.exit(1);
        }
        // Without a charset jsoup detects it; with one, the bytes are decoded in that charset.
        String report = args.length > 1
                ? REPTILE.resolve(args[0], Charset.forName(args[1]), ReptileExample::report)
                : REPTILE.resolve(args[0], ReptileExample::report);
        System.out.println(report);
    }

    /**
     * 生成网页的标题以及链接列表
     *
     * @param it 网页文档
     * @return 第一行为标题，其后每行一个链接
     */
    private static String report(Document it) {
        REPTILE.remove(it, "script", "style");
        List<String> lines = new ArrayList<>();
        lines.add(REPTILE.text(it, "title", null));
        lines.addAll(REPTILE.selectAll(it, "a[href]", ReptileExample::link));
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * 生成一个链接的描述
     *
     * @param it 链接元素
     * @return 链接文本 -> 绝对地址
     */
    private static String link(Element it) {
        return REPTILE.text(it, null) + " -> " + REPTILE.attr(it, "abs:href", null);
    }

}
