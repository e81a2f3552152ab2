/*
 * Marker payload telling the page and document adapters to update only row state, not rebind rows.
 */
package com.raltenia.scanner.ui.adapter;

class RefreshPayload {

    private static RefreshPayload instance;

    private RefreshPayload() {
        // Singleton instance.
    }

    static RefreshPayload getInstance() {
        if (instance == null) {
            instance = new RefreshPayload();
        }
        return instance;
    }
}
