/*
 * Wraps a deferred request as a Runnable: running it asks the given AudioService to handle the
 * request stored under the given name.
 */
package com.mivorio.dev230101.app216861;

final class AudioServiceRunnable
    implements Runnable {
    final AudioService service;
    final String name;

    AudioServiceRunnable(final AudioService service,
                         final String name) {
        this.service = service;
        this.name = name;
    }

    @Override
    public final void run() {
        service.handleDeferredRequest(name);
    }
}
