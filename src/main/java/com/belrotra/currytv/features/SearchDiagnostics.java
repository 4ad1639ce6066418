/*
 * Callback contract for reporting each search stage with its elapsed time and counts, and each
 * cancellation; NONE ignores every call, for callers that want no reporting.
 */
package com.belrotra.currytv.features;

/** Hooks reporting search stages and cancellations. */
public interface SearchDiagnostics {
    SearchDiagnostics NONE = new SearchDiagnostics() {
        @Override
        public void stage(String name, long elapsedMs, long rows, long documents,
                          long textChars) {
        }

        @Override
        public void canceled(String name, long elapsedMs) {
        }
    };

    void stage(String name, long elapsedMs, long rows, long documents, long textChars);

    void canceled(String name, long elapsedMs);
}
