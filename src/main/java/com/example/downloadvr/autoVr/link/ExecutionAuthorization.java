/*
 * Trial mode is on whenever the PANOLAB_TRIAL environment variable exists, whatever its value, and
 * it is re-read on every check.
 */
package com.example.downloadvr.autoVr.link;

/** Execution guard: in trial mode only single-scene features are allowed. */
final class ExecutionAuthorization {
    static void requireFeature(String feature) {
        if (!trialMode()) return;
        // A null feature counts as SINGLE. Matching ignores surrounding spaces and letter case.
        String f = feature == null ? "SINGLE" : feature.trim().toUpperCase();
        if ("SINGLE".equals(f) || "SINGLE_PANO".equals(f) || "SINGLE_RESOURCES".equals(f)) return;
        throw new IllegalStateException("该功能需要会员，请先开通会员");
    }

    static void requireTrialTicket(String ticket) {
        if (trialMode() && (ticket == null || ticket.trim().isEmpty())) throw new IllegalStateException("免费试用任务缺少凭证");
    }

    static boolean trialMode() {
        return System.getenv("PANOLAB_TRIAL") != null;
    }
}
