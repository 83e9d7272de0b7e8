package com.obnevio.mcinsight.data

/**
 * COMPATIBLE has no defaults: the user enters the model and the HTTPS address of an OpenAI-compatible service.
 */
enum class AiProvider(val label: String, val defaultModel: String, val defaultBaseUrl: String) {
    OPENAI("OpenAI", "gpt-4o-mini", "https://api.openai.com/v1"),
    COMPATIBLE("兼容接口", "", ""),
}
