package com.mirabex.tunekast3.parsers;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

/**
 * Hands out parsers from the injector, so that parsers with injected members (AdSyncParser needs
 * TestingHelper, SliderMasterParser needs Config) get them.
 */
@Singleton
public class ParserFactory {

	private final Injector injector;

	@Inject
	public ParserFactory(Injector injector) {
		this.injector = injector;
	}

	public <P extends Parser<?>> P getParser(Class<P> parserClass) {
		return injector.getInstance(parserClass);
	}
}
