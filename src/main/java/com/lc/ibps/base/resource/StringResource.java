/*
 * Wraps a string as a Spring resource whose streams read the string's UTF-8 bytes.
 */
package com.lc.ibps.base.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.AbstractResource;

/**
 * 以字符串内容（UTF-8）为数据的资源。
 */
public class StringResource extends AbstractResource {
	private final String content;

	public StringResource(String content) {
		this.content = content;
	}

	@Override
	public String getDescription() {
		return "String resource";
	}

	@Override
	public InputStream getInputStream() {
		// Each call builds a new stream over freshly encoded bytes, so the content can be read any
		// number of times.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}
}
