package com.braterix.mpos.reader

import com.braterix.mpos.models.EnvEnum

/**
 * Maps the SDK's [EnvEnum] to the reader's [EnvTarget].
 */
internal object EnvironmentMapper {

    /**
     * Converts SDK [EnvEnum] to [EnvTarget]: production maps to [EnvTarget.PROD], every other
     * environment to [EnvTarget.TEST].
     *
     * @param envEnum The SDK environment enum
     * @return The reader environment target
     */
    @JvmStatic
    fun mapToTarget(envEnum: EnvEnum): EnvTarget = when (envEnum) {
        // Any environment other than PROD, including ones added later, falls through to TEST.
        EnvEnum.PROD -> EnvTarget.PROD
        else -> EnvTarget.TEST
    }
}
