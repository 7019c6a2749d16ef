/*
 * ListenerSource whose add methods ignore every listener given, so registering through it has no
 * effect; the ButtonPanel owner is only stored.
 */
package com.obs.desktopclient;

class NoOpListener implements ListenerSource {

	final ButtonPanel owner;

	NoOpListener(final ButtonPanel owner) {
		this.owner = owner;
	}

	@Override
	public void addListener(TextAppender listener) {

	}

	@Override
	public void addListenerAt(int position, TextAppender listener) {

	}
}
