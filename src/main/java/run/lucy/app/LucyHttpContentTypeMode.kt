package run.lucy.app

/**
 * Controls when the JSON interceptor adds Content-Type.
 */
enum class LucyHttpContentTypeMode {
    /** 只补 Accept，适合自定义或非 JSON 请求 body。 */
    Never,

    /** 有请求 body 时才补 Content-Type。 */
    WhenBodyPresent,

    /** 确认所有请求体都是 JSON 时使用。 */
    Always,
}
