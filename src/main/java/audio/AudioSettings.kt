package audio

/** The audio configuration that createAudioConfig builds from a method call. */
data class AudioSettings(
    val isSpeakerphoneOn: Boolean,
    val stayAwake: Boolean,
    val contentType: Int,
    val usageType: Int,
    val audioFocus: Int,
    val audioMode: Int
)
