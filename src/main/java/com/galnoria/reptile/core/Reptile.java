package com.galnoria.reptile.core;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class Reptile {

    /**
     * 获取并返回一个资源链接资源，将返回值传给处理器并返回处理结果
     *
     * @param url       网页地址
     * @param processor 处理器，在结果上构建出最终返回的结果类型
     * @param <E>       最终返回的结果类型
     * @return 返回传给处理器并处理的结果
     * @throws IOException IO异常
     */
    public <E> E resolve(String url, Function<Document, E> processor) throws IOException {
        // Fetches over jsoup's connection, which picks the charset from the response or page
        // itself.
        return processor.apply(Jsoup.connect(url).get());
    }

    /**
     * 获取并返回一个资源链接资源，将返回值传给处理器并返回处理结果
     *
     * @param url     网页地址
     * @param charset 网页使用的字符集，传null则默认使用UTF-8
     * @return 返回传给处理器并处理的结果
     * @throws IOException IO异常
     */
    public <E> E resolve(String url, Charset charset, Function<Document, E> processor) throws IOException {
        // A null charset means UTF-8, not automatic detection.
        if (charset == null) {
            charset = StandardCharsets.UTF_8;
        }
        // The URL is also passed as the base URI so relative links resolve against it. The given
        // charset is used to decode the bytes in place of jsoup's own detection.
        return processor.apply(Jsoup.parse(new URL(url).openStream(), charset.name(), url));
    }

    /**
     * 查询单个CSS元素
     *
     * @param ele       父元素
     * @param cssQuery  CSS查询表达式
     * @param processor 处理器函数
     * @param <E>       最终返回的结果类型
     * @return 返回传给处理器并处理的结果，如果查询不到则返回null
     */
    public <E> E selectOne(Element ele, String cssQuery, Function<Element, E> processor) {
        Elements elements = ele.select(cssQuery);
        if (!elements.isEmpty()) {
            // Only the first match in document order is passed on; other matches are ignored.
            return processor.apply(elements.first());
        }
        return null;
    }

    /**
     * 查询符合条件的若干组CSS元素
     *
     * @param ele       父元素
     * @param cssQuery  CSS查询表达式
     * @param processor 处理器函数
     * @param <E>       最终返回的结果类型
     * @return 返回传给处理器并处理的结果，不会返回null，如果查询不到则放回空list
     */
    public <E> List<E> selectAll(Element ele, String cssQuery, Function<Element, E> processor) {
        Elements elements = ele.select(cssQuery);
        List<E> eList = new ArrayList<>();
        if (!elements.isEmpty()) {
            for (Element element : elements) {
                E e = processor.apply(element);
                // A null result from the processor drops that element, so the list can be shorter
                // than the match count.
                if (e != null) {
                    eList.add(e);
                }
            }
        }
        return eList;
    }

    /**
     * 获取元素属性值
     *
     * @param ele          父元素
     * @param cssQuery     可传null或者空字符串，为空默认使用父元素查找，否则根据CSS查询表达式查找子元素
     * @param attributeKey 属性名
     * @param processor    处理器函数，传null默认使用 it -> it
     * @return 返回传给处理器并处理的结果，如果属性值为空则返回null
     */
    public String attr(Element ele, String cssQuery, String attributeKey, Function<String, String> processor) {
        String attributeValue;
        if (cssQuery == null || cssQuery.isBlank()) {
            attributeValue = ele.attr(attributeKey);
        } else {
            // Null here means no element matched; a matched element without the attribute yields
            // an empty string instead.
            attributeValue = selectOne(ele, cssQuery, it -> it.attr(attributeKey));
        }
        // Missing, empty and whitespace-only values all become null, and the processor is not
        // called for them.
        if (attributeValue == null || attributeValue.isBlank()) {
            return null;
        }
        return processor == null ? attributeValue : processor.apply(attributeValue);
    }

    /**
     * 返回父元素上指定的属性值
     *
     * @param ele          父元素
     * @param attributeKey 属性名
     * @param processor    处理器函数，传null默认使用 it -> it
     * @return 返回传给处理器并处理的结果，如果元素上没有指定的属性则返回null
     */
    public String attr(Element ele, String attributeKey, Function<String, String> processor) {
        return attr(ele, null, attributeKey, processor);
    }

    /**
     * 获取元素文本
     *
     * @param ele       父元素
     * @param cssQuery  可传null或者空字符串，为空默认使用父元素查找，否则根据CSS查询表达式查找子元素
     * @param processor 处理器函数，传null默认使用 it -> it
     * @return 返回传给处理器并处理的结果，如果文本为空则返回null
     */
    public String text(Element ele, String cssQuery, Function<String, String> processor) {
        String text;
        if (cssQuery == null || cssQuery.isBlank()) {
            text = ele.text();
        } else {
            text = selectOne(ele, cssQuery, Element::text);
        }
        // Whitespace-only text counts as absent and is returned as null without calling the
        // processor.
        if (text == null || text.isBlank()) {
            return null;
        }
        return processor == null ? text : processor.apply(text);
    }

    /**
     * 返回父元素自身的文本
     *
     * @param ele       父元素
     * @param processor 处理器函数，传null默认使用 it -> it
     * @return 返回传给处理器并处理的结果，如果文本为空则返回null
     */
    public String text(Element ele, Function<String, String> processor) {
        return text(ele, null, processor);
    }

    /**
     * 移除必须的子元素或者父元素自身
     *
     * @param ele      元素
     * @param cssQuery CSS查询表达式，不使用传null或空，会移除元素自身
     */
    public void remove(Element ele, String... cssQuery) {
        // Calling with no queries detaches the element itself from its parent.
        if (cssQuery == null || cssQuery.length == 0) {
            ele.remove();
        } else {
            for (String query : cssQuery) {
                // The selection includes the element itself if it matches the query, so it can be
                // removed too.
                Elements elements = ele.select(query);
                elements.forEach(Node::remove);
            }
        }
    }

    /**
     * 清空该元素内的所有标签（不是删除，是清空）
     *
     * @param ele 元素
     */
    public void clear(Element ele) {
        if (ele != null) {
            // Only child elements are removed; text nodes directly inside stay. A null element is
            // ignored.
            ele.children().forEach(Node::remove);
        }
    }

}
