// Stand-in for the logging service's SDK: written from part 003's calls; keeps its settings and sends nothing anywhere.
package com.datadog.android

/**
 * The real enum has more sites than US1.
 */
enum class DatadogSite { US1 }
