package com.dranevex.tracking;

/**
 * Agent settings holder; the settings themselves are read from the manifest meta-data.
 */
public class AgentConfig {
}
