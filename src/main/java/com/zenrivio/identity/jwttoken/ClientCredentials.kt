package com.zenrivio.identity.jwttoken

/** Body of the token request: this app install's client id. */
data class ClientCredentials(val clientId: String, val grantType: String = "client_credentials")
