package com.alvotec;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

/**
 * A derivative of {@link com.thoughtworks.xstream.XStream} that wraps its mapper with an {@link UnderscorePrefixMapper}.
 */
final class SafeXStream extends XStream {

	SafeXStream(ReflectionProvider reflectionProvider, HierarchicalStreamDriver driver) {
		super(reflectionProvider, driver);
	}

	@Override
	protected MapperWrapper wrapMapper(MapperWrapper next) {
		return new UnderscorePrefixMapper(next);
	}

}
