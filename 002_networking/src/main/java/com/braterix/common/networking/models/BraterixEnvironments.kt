/*
 * Enumerates three environment choices, with ordinals QA=0, SB=1 and PROD=2.
 */
package com.braterix.common.networking.models

enum class BraterixEnvironments { QA, SB, PROD }
