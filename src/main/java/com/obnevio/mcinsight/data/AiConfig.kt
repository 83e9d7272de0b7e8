/*
 * AI provider settings; the defaults give a disabled OpenAI setup with a blank key.
 */
package com.obnevio.mcinsight.data

data class AiConfig(
    val enabled: Boolean = false,
    val provider: AiProvider = AiProvider.OPENAI,
    val apiKey: String = "",
    val model: String = AiProvider.OPENAI.defaultModel,
    val baseUrl: String = AiProvider.OPENAI.defaultBaseUrl,
) {
    val isComplete: Boolean
        get() = !enabled || (apiKey.isNotBlank() && model.isNotBlank() && baseUrl.startsWith("https://"))
}
