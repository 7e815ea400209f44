/*
 * Builds a TransactionRepository for one environment. One AuthConfig from the caller's credentials
 * is shared by two RetrofitProviders, each using a base URL from UrlResolver, and each provider
 * creates the service interface for its own host.
 */
package com.braterix.common.networking

import com.braterix.common.networking.api.AuthConfig
import com.braterix.common.networking.api.CPOServiceInterface
import com.braterix.common.networking.api.BraterixServiceInterface
import com.braterix.common.networking.api.NetworkConfig
import com.braterix.common.networking.api.RetrofitProvider
import com.braterix.common.networking.models.BraterixEnvironments
import com.braterix.common.networking.repo.TransactionRepository

/**
 * Thin factory that assembles the repository from the environment and credentials.
 */
object CPNetworkingServiceLocator {

    fun provideTransactionRepository(
        env: BraterixEnvironments,
        userId: String,
        password: String
    ): TransactionRepository {
        val authConfig = AuthConfig(username = userId, password = password)

        // The card-reader and main API services live on different hosts, so each needs its own
        // provider and NetworkConfig. Both keep NetworkConfig's default 60-second timeouts with
        // logging off.
        val cpoProvider = RetrofitProvider(
            NetworkConfig(baseUrl = UrlResolver.cpoUrl(env)),
            authConfig
        )
        val braterixProvider = RetrofitProvider(
            NetworkConfig(baseUrl = UrlResolver.braterixUrl(env)),
            authConfig
        )

        return TransactionRepository(
            cpoService = cpoProvider.create(CPOServiceInterface::class.java),
            braterixService = braterixProvider.create(BraterixServiceInterface::class.java)
        )
    }
}
