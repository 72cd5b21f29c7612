/*
 * Collects helpers used by a Flutter plugin host: registering WebView message channels, checking
 * Android permissions, reading streams, validating indexes, building coroutine contexts, and
 * converting push messages to and from maps. The abstract class declares a small contract for
 * subclasses to implement: enabling, intent creation and parsing, sign-in method lookup and byte
 * writing. Its one instance method builds a Firebase verification task chain on top of that
 * contract. The companion object holds stateless helpers, except for two cached fields that
 * `getDynamiteClassLoader` fills lazily under the companion's lock. The channel setup methods can
 * run in any order, but each must run again with a null api to detach its handlers.
 */
package app.webview.support

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import audio.AudioSettings
import authflow.ChainedContinuation
import codecs.StandardCodec
import com.google.android.gms.tasks.Task
import com.google.android.recaptcha.RecaptchaAction
import com.google.common.base.Strings
import com.google.firebase.auth.FirebaseAuth
import contextmerge.ContextMerger
import descriptors.Descriptor
import jobstate.FailedState
import jobstate.JobStates
import messaging.Codec
import messaging.Messenger
import messaging.MethodCall
import nullability.NullableDescriptor
import pigeon.ApiCodecs
import pigeon.HttpAuthHandlerApi
import pigeon.HttpAuthMessageHandler
import pigeon.InstanceManagerApi
import pigeon.InstanceManagerHandler
import pigeon.WebSettingsApi
import pigeon.WebSettingsMessageHandler
import prefs.EditTransform
import prefs.PreferenceKey
import prefs.PreferenceMap
import results.SyncResult
import scope.ScopedCoroutine
import shared.PushMessage
import shared.Relay
import storage.PreferenceStore
import typeref.ClassRef
import versioning.SemanticVersion
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.reflect.Method
import java.util.ArrayDeque
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

/**
 * Base type whose concrete members are either no-op defaults or helpers that depend only on their
 * arguments and on `fetchSignInMethods`.
 */
abstract class PluginSupport {
    /**
     * Subclasses decide what enabling means; nothing here calls it.
     */
    abstract fun setEnabled(enabled: Boolean)

    /**
     * Optional hook; the default ignores the flag, so subclasses override it only when they react
     * to foreground changes.
     */
    open fun setForeground(foreground: Boolean) {
    }

    /**
     * 根据 recaptcha 配置选择验证流程。
     */
    fun sendVerificationWithRecaptcha(
        auth: FirebaseAuth,
        email: String?,
        recaptchaAction: RecaptchaAction
    ): Task<*> {
        // The continuation keeps a reference to this instance so later steps of the task chain can
        // call back into it.
        val continuation = ChainedContinuation(4)
        continuation.target = this
        // A null helper skips the reCAPTCHA branch and falls through to the sign-in method lookup
        // below.
        val helper = auth.n()
        if (helper != null) {
            // The config is read and tested while holding the helper's lock, so the decision uses
            // one consistent snapshot even if another thread replaces the config.
            val recaptchaEnforced = synchronized(helper.lock) {
                val config = helper.config
                config != null && config.zzc("EMAIL_PASSWORD_PROVIDER")
            }
            // When enforcement is on, a verification token is requested first, and the
            // continuation and relay run only after that task finishes, in that order.
            if (recaptchaEnforced) {
                val tokenTask = helper.requestVerification(
                    email,
                    false,
                    recaptchaAction
                )
                val relay = Relay(email, helper, recaptchaAction, continuation, 4)
                return tokenTask.continueWithTask(continuation)
                    .continueWithTask(relay)
            }
        }
        // Without enforcement, the chain starts from this class's own `fetchSignInMethods` result
        // rather than from a token request.
        val fetchTask = this.fetchSignInMethods(null)
        // This relay is configured through its fields after construction instead of through
        // constructor arguments as in the other branch, so each of the four fields must be set
        // before the chain runs.
        val relay = Relay(3, false)
        relay.recaptchaAction = recaptchaAction
        relay.auth = auth
        relay.email = email
        relay.continuation = continuation
        // The unchecked cast only widens the task's type parameter so that `continueWithTask`
        // accepts the relay; the task object itself is not changed.
        return (fetchTask as Task<Any?>).continueWithTask(relay)
    }

    /**
     * Default returns null, meaning no result; subclasses override it to turn a returned intent
     * into a result.
     */
    open fun parseIntentResult(host: Activity, intent: Intent): SyncResult? {
        return null
    }

    /**
     * Builds the intent that the host activity launches; `parseResult` later receives the returned
     * intent together with its result code.
     */
    abstract fun createIntent(host: Activity, input: Intent): Intent

    abstract fun parseResult(intent: Intent, code: Int): Any?

    abstract fun fetchSignInMethods(action: String?): Task<*>

    /**
     * Implementations may throw IOException; callers pass a slice of `array` starting at `offset`
     * and spanning `length` bytes.
     */
    @Throws(IOException::class)
    abstract fun writeBytes(array: ByteArray, offset: Int, length: Int)

    companion object {
        // Cached loader shared by all callers; it is only read and written inside the synchronized
        // `getDynamiteClassLoader`.
        @JvmField
        var classLoader: ClassLoader? = null

        // Cached loader thread, found or created once and reused on later calls even while
        // `classLoader` is still null.
        @JvmField
        var loaderThread: Thread? = null

        // Registers two channels that both share the single codec taken from `ApiCodecs`; a null
        // manager installs null handlers on both names instead.
        @JvmStatic
        fun setUpInstanceManager(binaryMessenger: Messenger, instanceManager: InstanceManagerApi?) {
            val codecHolder = ApiCodecs.codec
            val channel = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                binaryMessenger,
                codecHolder.value, null
            )
            if (instanceManager != null) {
                // Both channels get an `InstanceManagerHandler` wrapping the same manager, told
                // apart only by the second constructor argument.
                channel.setHandler(InstanceManagerHandler(instanceManager, 0))
            } else {
                channel.setHandler(null)
            }
            val channel2 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear",
                binaryMessenger, codecHolder.value, null
            )
            if (instanceManager != null) {
                channel2.setHandler(InstanceManagerHandler(instanceManager, 1))
            } else {
                channel2.setHandler(null)
            }
        }

        /** 从调用参数构建音频配置 */
        @JvmStatic
        fun createAudioConfig(args: MethodCall): AudioSettings {
            // Every argument is looked up by name and a missing one throws IllegalStateException
            // naming that key, so a call that lacks, for example, `audioMode` fails before any
            // settings object exists.
            return AudioSettings(
                args.argument<Boolean>("isSpeakerphoneOn")
                    ?: throw IllegalStateException("isSpeakerphoneOn is required"),
                args.argument<Boolean>("stayAwake")
                    ?: throw IllegalStateException("stayAwake is required"),
                args.argument<Int>("contentType")
                    ?: throw IllegalStateException("contentType is required"),
                args.argument<Int>("usageType")
                    ?: throw IllegalStateException("usageType is required"),
                args.argument<Int>("audioFocus")
                    ?: throw IllegalStateException("audioFocus is required"),
                args.argument<Int>("audioMode")
                    ?: throw IllegalStateException("audioMode is required")
            )
        }

        // Registers the three HTTP auth channels; every handler wraps the same api and differs
        // only in its second argument.
        @JvmStatic
        fun setUpHttpAuthHandler(binaryMessenger: Messenger, api: HttpAuthHandlerApi?) {
            // The registrar's codec is used only when both the api and its registrar exist;
            // otherwise a `StandardCodec` is built, so a null api still gets a codec for clearing
            // the channels.
            val codec: Codec =
                if (api != null && api.registrar != null) api.registrar.codec() else StandardCodec(2)
            val channel = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel.setHandler(HttpAuthMessageHandler(api, 0))
            } else {
                channel.setHandler(null)
            }
            val channel2 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel2.setHandler(HttpAuthMessageHandler(api, 1))
            } else {
                channel2.setHandler(null)
            }
            val channel3 =
                Relay(
                    12,
                    "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed",
                    binaryMessenger, codec, null
                )
            if (api != null) {
                channel3.setHandler(HttpAuthMessageHandler(api, 2))
            } else {
                channel3.setHandler(null)
            }
        }

        // Registers seventeen WebSettings channels, each paired with a `WebSettingsMessageHandler`
        // over the same api, using the same codec choice as `setUpHttpAuthHandler`.
        @JvmStatic
        fun setUpWebSettings(binaryMessenger: Messenger, api: WebSettingsApi?) {
            val codec: Codec =
                if (api != null && api.registrar != null) api.registrar.codec() else StandardCodec(2)
            val channel = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDomStorageEnabled",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel.setHandler(WebSettingsMessageHandler(api, 0))
            } else {
                channel.setHandler(null)
            }
            val channel2 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptCanOpenWindowsAutomatically",
                binaryMessenger, codec, null
            )
            if (api != null) {
                // The second handler argument does not follow channel order here (this channel
                // gets 15, the next 16, then numbering resumes at 1), so keep each name paired
                // with its value when adding or reordering channels.
                channel2.setHandler(WebSettingsMessageHandler(api, 15))
            } else {
                channel2.setHandler(null)
            }
            val channel3 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportMultipleWindows",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel3.setHandler(WebSettingsMessageHandler(api, 16))
            } else {
                channel3.setHandler(null)
            }
            val channel4 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setJavaScriptEnabled",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel4.setHandler(WebSettingsMessageHandler(api, 1))
            } else {
                channel4.setHandler(null)
            }
            val channel5 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUserAgentString",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel5.setHandler(WebSettingsMessageHandler(api, 2))
            } else {
                channel5.setHandler(null)
            }
            val channel6 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMediaPlaybackRequiresUserGesture",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel6.setHandler(WebSettingsMessageHandler(api, 3))
            } else {
                channel6.setHandler(null)
            }
            val channel7 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setSupportZoom",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel7.setHandler(WebSettingsMessageHandler(api, 4))
            } else {
                channel7.setHandler(null)
            }
            val channel8 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setLoadWithOverviewMode",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel8.setHandler(WebSettingsMessageHandler(api, 5))
            } else {
                channel8.setHandler(null)
            }
            val channel9 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setUseWideViewPort",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel9.setHandler(WebSettingsMessageHandler(api, 6))
            } else {
                channel9.setHandler(null)
            }
            val channel10 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setDisplayZoomControls",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel10.setHandler(WebSettingsMessageHandler(api, 7))
            } else {
                channel10.setHandler(null)
            }
            val channel11 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setBuiltInZoomControls",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel11.setHandler(WebSettingsMessageHandler(api, 8))
            } else {
                channel11.setHandler(null)
            }
            val channel12 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowFileAccess",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel12.setHandler(WebSettingsMessageHandler(api, 9))
            } else {
                channel12.setHandler(null)
            }
            val channel13 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setAllowContentAccess",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel13.setHandler(WebSettingsMessageHandler(api, 10))
            } else {
                channel13.setHandler(null)
            }
            val channel14 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setGeolocationEnabled",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel14.setHandler(WebSettingsMessageHandler(api, 11))
            } else {
                channel14.setHandler(null)
            }
            val channel15 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setTextZoom",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel15.setHandler(WebSettingsMessageHandler(api, 12))
            } else {
                channel15.setHandler(null)
            }
            val channel16 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.getUserAgentString",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel16.setHandler(WebSettingsMessageHandler(api, 13))
            } else {
                channel16.setHandler(null)
            }
            val channel17 = Relay(
                12,
                "dev.flutter.pigeon.webview_flutter_android.WebSettings.setMixedContentMode",
                binaryMessenger, codec, null
            )
            if (api != null) {
                channel17.setHandler(WebSettingsMessageHandler(api, 14))
            } else {
                // As with every channel above, a null api installs a null handler so that earlier
                // registrations on these names are replaced.
                channel17.setHandler(null)
            }
        }

        /** 直接执行 block，再按协程的完成状态返回结果或挂起标记 */
        @JvmStatic
        fun startUndispatchedOrReturn(
            coroutine: ScopedCoroutine,
            receiver: ScopedCoroutine,
            block: (Any?, Any?) -> Any?
        ): Any? {
            // A throw from the block is not rethrown right away; it is wrapped as a failed state
            // so it goes through the same completion path as a normal result.
            val result: Any? = try {
                block.invoke(receiver, coroutine)
            } catch (e: Throwable) {
                FailedState(e, false)
            }
            // Starts as the suspend marker, so it is returned unchanged both when the block
            // suspends and when completion waits for children.
            var state: Any? = COROUTINE_SUSPENDED
            if (result !== state) {
                // The completion step receives either the block's value or the wrapped failure;
                // its answer decides between rethrowing, suspending and returning.
                val completion = coroutine.completeOnce(result)
                if (completion !== JobStates.WAITING_CHILDREN) {
                    // A failed completion rethrows its stored cause to the caller instead of
                    // returning it as a value.
                    if (completion is FailedState) {
                        throw completion.cause
                    }
                    // Any other state is unboxed to the plain value the caller expects.
                    state = JobStates.unbox(completion)
                }
            }
            return state
        }

        /** 读取全部字节，缓冲区逐步扩大，上限为数组最大长度 */
        @JvmStatic
        @Throws(IOException::class)
        fun readStreamBytes(stream: InputStream): ByteArray {
            // Keeps each filled chunk in read order; `concatBuffers` consumes them from the head.
            val buffers = ArrayDeque<ByteArray>(20)
            // Evaluates to 128: `highestOneBit(0)` is 0, so the max gives 128 and the min with
            // 8192 leaves 128.
            var bufferLength = min(
                8192,
                max(
                    128,
                    Integer.highestOneBit(0) * 2
                )
            )
            var next = 0
            // The loop stops once the total reaches the limit, the largest byte array length this
            // method will build.
            while (next < 2147483639) {
                // The last chunk is trimmed so the total never passes the limit; for example, with
                // 100 bytes of headroom a 16384-byte step allocates only 100.
                val read = min(bufferLength, 2147483639 - next)
                val buffer = ByteArray(read)
                // The buffer is queued before it is filled, so the final chunk may be only partly
                // used; `concatBuffers` copies just the counted bytes.
                buffers.add(buffer)
                var offset = 0
                while (offset < read) {
                    val r = stream.read(buffer, offset, read - offset)
                    // End of stream returns at once with `next` as the exact byte count; an empty
                    // stream returns with `next` = 0 and yields an empty array.
                    if (r == -1) {
                        return concatBuffers(buffers, next)
                    }
                    offset += r
                    next += r
                }
                // Chunks grow four times while under 4096 bytes, then double: 128, 512, 2048,
                // 8192, 16384 and so on, which keeps the number of chunks small for large inputs.
                val copy = bufferLength.toLong() * if (bufferLength < 4096) 4 else 2
                // The product is computed as Long and clamped to the Int range so the doubling
                // cannot wrap to a negative size.
                bufferLength = if (copy > Int.MAX_VALUE) {
                    Int.MAX_VALUE
                } else if (copy < Int.MIN_VALUE) {
                    Int.MIN_VALUE
                } else {
                    copy.toInt()
                }
            }
            // Reaching the limit is an error only if one more byte is still available; a stream of
            // exactly the limit size is returned whole.
            if (stream.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return concatBuffers(buffers, 2147483639)
        }

        /** 驼峰命名转为大写下划线形式 */
        @JvmStatic
        fun toUpperSnakeCase(value: String): String {
            // The first pattern inserts an underscore between any character and the uppercase
            // letter after it, so "fooBarBaz" becomes "foo_Bar_Baz".
            val pattern = Pattern.compile("(.)(\\p{Upper})")
            val separated = pattern.matcher(value).replaceAll("\$1_\$2")
            // The second pass turns a single space between two characters into an underscore, for
            // example "foo bar" into "foo_bar".
            val pattern1 = Pattern.compile("(.) (.)")
            val joined = pattern1.matcher(separated).replaceAll("\$1_\$2")
            // Upper-casing with `Locale.ROOT` gives the same result on every device locale, so
            // "foo_Bar_Baz" ends as "FOO_BAR_BAZ".
            return joined.uppercase(Locale.ROOT)
        }

        /** 合并缓冲区 */
        @JvmStatic
        fun concatBuffers(bufs: ArrayDeque<ByteArray>, totalLen: Int): ByteArray {
            // Requires the queued buffers to hold at least `totalLen` bytes in order; the buffers
            // are consumed as they are copied.
            if (bufs.isEmpty()) {
                return ByteArray(0)
            }
            val first = bufs.remove()
            // If the first buffer is exactly the right size it is returned as is, with no copy
            // made.
            if (first.size == totalLen) {
                return first
            }
            val remaining = totalLen - first.size
            // `copyOf` both copies the first buffer and sizes the result; if the first buffer is
            // longer than `totalLen` it is truncated, `remaining` is negative and the loop below
            // never runs.
            val result = first.copyOf(totalLen)
            var offset = remaining
            while (offset > 0) {
                val buf = bufs.remove()
                val copy = min(offset, buf.size)
                // Writes at `totalLen - offset`; for example, with `totalLen` 300 and a 128-byte
                // first buffer, 172 bytes come from the next buffer into positions 128 to 299.
                System.arraycopy(buf, 0, result, totalLen - offset, copy)
                offset -= copy
            }
            return result
        }

        /** 执行反射检查，失败时记录日志 */
        @JvmStatic
        fun checkReflectionAvailable(tag: String?, check: () -> Boolean): Boolean {
            // Returns the check's result; a false result is logged only when a tag is given, and
            // the two reflection lookup exceptions are logged and turned into false.
            return try {
                val result = check()
                if (!result && tag != null) {
                    Log.e("ReflectionGuard", tag)
                }
                result
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: ${tag ?: ""}")
                false
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: ${tag ?: ""}")
                false
            }
        }

        // Places the file under a `datastore` subfolder of the application context's files
        // directory, so every context of the app resolves to the same path.
        @JvmStatic
        fun datastoreFile(context: Context, fileName: String): File {
            return File(context.applicationContext.filesDir, "datastore/$fileName")
        }

        /** 判断返回类型 */
        @JvmStatic
        fun hasReturnType(method: Method, type: KClass<*>): Boolean {
            // Needs an exact class match, so a subtype never matches; `Int::class.java` is the
            // primitive int class, so a method returning boxed Integer gives false for
            // `Int::class`.
            return method.returnType == type.java
        }

        // Suspends until the store's `updateData` returns, handing it the transform wrapped in an
        // `EditTransform`.
        @JvmStatic
        suspend fun runDataStoreEdit(store: PreferenceStore, transform: (Any?, Any?) -> Any?): Any? {
            return store.updateData(EditTransform(transform, null))
        }

        // Strips any number of nullable wrappers through recursion on `original`, then returns the
        // class reference found or null for any other descriptor kind.
        @JvmStatic
        fun unwrapFrame(frame: Descriptor): ClassRef? {
            if (frame is NullableDescriptor) {
                return unwrapFrame(frame.original)
            }
            if (frame is ClassRef) {
                return frame
            }
            return null
        }

        /** 解析 主.次.补丁[-描述] 形式的版本号 */
        @JvmStatic
        fun parseVersion(versionString: String?): SemanticVersion? {
            // A null, empty or all-whitespace input returns null before any regex work.
            if (versionString == null || versionString.isBlank()) {
                return null
            }
            // The minor and patch groups are mandatory, so "1.2" returns null while "1.2.3-beta"
            // gives 1, 2, 3 and "beta".
            val matcher = Pattern.compile("(\\d+)(?:\\.(\\d+))(?:\\.(\\d+))(?:-(.+))?")
                .matcher(versionString)
            if (matcher.matches()) {
                val majorVersionString = matcher.group(1)
                if (majorVersionString != null) {
                    // The digits are matched but not range-checked, so a part too large for Int
                    // makes `toInt` throw NumberFormatException.
                    val majorVersion = majorVersionString.toInt()
                    val minorVersionString = matcher.group(2)
                    if (minorVersionString != null) {
                        val minorVersion = minorVersionString.toInt()
                        val patchVersionString = matcher.group(3)
                        if (patchVersionString != null) {
                            val patchVersion = patchVersionString.toInt()
                            // A version without a suffix gets an empty label, so "1.2.3" yields 1,
                            // 2, 3 and "".
                            val previewLabel =
                                if (matcher.group(4) != null) matcher.group(4) else ""
                            return SemanticVersion(majorVersion, minorVersion, patchVersion, previewLabel)
                        }
                    }
                }
            }
            return null
        }

        // Always returns three entries in fixed order: the exception's string form, its simple
        // class name, and one text holding the cause and the full stack trace.
        @JvmStatic
        fun exceptionToList(exception: Exception): ArrayList<String> {
            val errorList = ArrayList<String>(3)
            errorList.add(exception.toString())
            errorList.add(exception.javaClass.simpleName)
            errorList.add(
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(
                    exception
                )
            )
            return errorList
        }

        // Returns the element only when its own key equals the requested key, the lookup rule for
        // a context made of one element.
        @JvmStatic
        fun getElementByKey(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>
        ): CoroutineContext.Element? {
            return if (element.key == key) element else null
        }

        // Chooses the message by sign: a negative `i` gives "desc (i) must not be negative",
        // otherwise it reports `i` as above `size`.
        @JvmStatic
        fun boundsMessage(i: Int, size: Int, desc: String): String {
            return if (i < 0) {
                Strings.lenientFormat("%s (%s) must not be negative", desc, i)
            } else {
                // A negative size is rejected with IllegalArgumentException instead of producing a
                // bounds message.
                require(size >= 0) { "negative size: $size" }
                Strings.lenientFormat("%s (%s) must not be greater than size (%s)", desc, i, size)
            }
        }

        // Removing an element's own key leaves an empty context; any other key leaves the element
        // unchanged.
        @JvmStatic
        fun minusKeyElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            return if (element.key == key) EmptyCoroutineContext else element
        }

        // Valid indexes are 0 through `size - 1`; with size 5, index 5 throws "index (5) must be
        // less than size (5)".
        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            // The non-negative branch first checks `size`, so a negative size raises
            // IllegalArgumentException rather than an index error.
            val message = if (index >= 0) {
                require(size >= 0) { "negative size: $size" }
                Strings.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                Strings.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        // Throws IllegalArgumentException naming the value, for example "count cannot be negative
        // but was: -1".
        @JvmStatic
        fun checkNonNegative(value: Int, name: String) {
            require(value >= 0) { "$name cannot be negative but was: $value" }
        }

        // Unlike `checkElementIndex`, the index may equal the size, so with size 5 both 0 and 5
        // pass and 6 fails.
        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(boundsMessage(index, size, "index"))
            }
        }

        // The range check comes first and throws IndexOutOfBoundsException; only a range that fits
        // then gets the order check, so from 3 to 2 with size 5 throws IllegalArgumentException.
        @JvmStatic
        fun checkFromToIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            require(fromIndex <= toIndex) { "fromIndex: $fromIndex > toIndex: $toIndex" }
        }

        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            // Accepts any `start` to `end` range with both inside 0 through `size` and `end` not
            // before `start`.
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start < 0 || start > size) {
                        boundsMessage(start, size, "start index")
                    } else if (end < 0 || end > size) {
                        boundsMessage(end, size, "end index")
                    } else {
                        Strings.lenientFormat(
                            "end index (%s) must not be less than start index (%s)",
                            end,
                            start
                        )
                    }
                )
            }
        }

        /** 检查权限及其对应的 AppOp，返回 0、-1 或 -2 */
        @JvmStatic
        fun checkSelfPermission(context: Context, permission: String): Int {
            // Returns 0 when the permission and any linked app op are both granted, -1 when the
            // permission is denied or no package is found for the uid, and -2 when the app op is
            // not allowed.
            val pid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            var packageName: String? = context.packageName
            if (context.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_DENIED) {
                // A permission with no linked app op is granted on the permission check alone and
                // returns 0.
                val op = AppOpsManager.permissionToOp(permission)
                if (op != null) {
                    // When the context reports no package name, the first package registered for
                    // this uid stands in for it.
                    if (packageName == null) {
                        val packages = context.packageManager.getPackagesForUid(uid)
                        if (packages == null || packages.size <= 0) {
                            return -1
                        }
                        packageName = packages[0]
                    }
                    val currentUid = android.os.Process.myUid()
                    val currentPackageName = context.packageName
                    val mode: Int
                    // Because the uid was read from this process, this branch is taken whenever
                    // the package name came from the context.
                    if (currentUid == uid && Objects.equals(currentPackageName, packageName)) {
                        // On Q and later the op is checked with `checkOpNoThrow`, first for the
                        // calling uid and then, only if that is allowed, for this uid with the op
                        // package name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val appOps = context.getSystemService(AppOpsManager::class.java)
                            val callingUid = Binder.getCallingUid()
                            // A missing `AppOpsManager` counts as ignored, which leads to -2.
                            var result = if (appOps == null) {
                                AppOpsManager.MODE_IGNORED
                            } else {
                                appOps.checkOpNoThrow(op, callingUid, packageName)
                            }
                            if (result == AppOpsManager.MODE_ALLOWED) {
                                result = if (appOps != null) {
                                    appOps.checkOpNoThrow(op, uid, context.opPackageName)
                                } else {
                                    AppOpsManager.MODE_IGNORED
                                }
                            }
                            mode = result
                        } else {
                            // Before Q the proxy note form is used instead; it both checks and
                            // records the op for the package.
                            mode = context.getSystemService(AppOpsManager::class.java)!!
                                .noteProxyOpNoThrow(op, packageName)
                        }
                    } else {
                        mode = context.getSystemService(AppOpsManager::class.java)!!
                            .noteProxyOpNoThrow(op, packageName)
                    }
                    // Any mode other than allowed, including ignored or errored, returns -2.
                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        return -2
                    }
                }
                return 0
            }
            return -1
        }

        // An empty context returns the element alone; otherwise the context is folded onto the
        // element, with the merging done by `ContextMerger`.
        @JvmStatic
        fun plusContext(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext {
            return if (context === EmptyCoroutineContext) {
                element
            } else {
                context.fold(element, ContextMerger(5))
            }
        }

        // The messages name the side that is null, for example "null value in entry: k=null", and
        // the key is checked first.
        @JvmStatic
        fun checkKeyValueNotNull(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=$value")
            }
            if (value == null) {
                throw NullPointerException("null value in entry: $key=null")
            }
        }

        // The companion lock makes the lazy lookup and both cache writes happen on one thread at a
        // time.
        @JvmStatic
        @Synchronized
        fun getDynamiteClassLoader(): ClassLoader? {
            var localClassLoader: ClassLoader? = classLoader
            if (localClassLoader == null) {
                var t: Thread? = loaderThread
                if (t == null) {
                    // Without a thread group for the main thread, null is returned and nothing is
                    // cached, so the next call tries again.
                    val threadGroup =
                        Looper.getMainLooper().getThread().getThreadGroup() ?: return localClassLoader
                    // Locking on the `Void` class object makes the group and thread search and
                    // creation serialize across everything that locks on it, not only on this
                    // companion.
                    synchronized(Void::class.java) {
                        var group: ThreadGroup? = null
                        try {
                            val groupsCount = threadGroup.activeGroupCount()
                            val groups =
                                arrayOfNulls<ThreadGroup>(groupsCount)
                            threadGroup.enumerate(groups)
                            for (i in 0 until groupsCount) {
                                if ("dynamiteLoader" == groups[i]!!.name) {
                                    group = groups[i]
                                    break
                                }
                            }
                            // A new group named "dynamiteLoader" is created under the main
                            // thread's group only if none with that name exists.
                            if (group == null) {
                                group = ThreadGroup(threadGroup, "dynamiteLoader")
                            }
                            val threadCount = group.activeCount()
                            val threads =
                                arrayOfNulls<Thread>(threadCount)
                            group.enumerate(threads)
                            for (i in 0 until threadCount) {
                                if ("GmsDynamite" == threads[i]!!.name) {
                                    t = threads[i]
                                    break
                                }
                            }
                            // A new "GmsDynamite" thread is created with a null context class
                            // loader and started only when the group has no thread of that name.
                            if (t == null) {
                                t = DynamiteLoaderThread(group, "GmsDynamite")
                                t.contextClassLoader = null
                                t.start()
                            }
                        } catch (e: SecurityException) {
                            Log.w(
                                "DynamiteLoaderV2CL",
                                "Failed to enumerate thread/threadgroup " + e.message
                            )
                        }
                    }
                    // The thread is cached even if the class loader read below is null, so later
                    // calls skip the search.
                    loaderThread = t
                }
                t?.let { thread ->
                    synchronized(thread) {
                        try {
                            // The loader is read under the thread's own lock; the value is
                            // whatever the thread's context class loader is at that moment, and it
                            // may be null.
                            localClassLoader = loaderThread!!.contextClassLoader
                        } catch (e: SecurityException) {
                            Log.w(
                                "DynamiteLoaderV2CL",
                                "Failed to get thread context classloader " + e.message
                            )
                        }
                    }
                } ?: run {
                    localClassLoader = null
                }
                // A null loader is also stored, so the next call repeats only the read from the
                // cached thread.
                classLoader = localClassLoader
            }
            return localClassLoader
        }

        // Expects a "message" map with a non-empty "to" string; a missing or wrongly typed entry
        // fails with a cast error or IllegalArgumentException.
        @JvmStatic
        fun buildRemoteMessage(map: Map<*, *>): PushMessage {
            val messageMap = map["message"] as Map<*, *>
            val to = messageMap["to"] as String
            val bundle = Bundle()
            val additionalData = ArrayMap<Any?, Any?>(0)
            if (TextUtils.isEmpty(to)) {
                throw IllegalArgumentException("Invalid to: $to")
            }
            // Known fields go into `bundle` under fixed keys, with ttl converted to its string
            // form.
            bundle.putString("google.to", to)
            val collapseKey = messageMap["collapseKey"] as String?
            val messageId = messageMap["messageId"] as String?
            val messageType = messageMap["messageType"] as String?
            val ttl = messageMap["ttl"] as Int?
            val data = messageMap["data"] as Map<*, *>?
            collapseKey?.let { bundle.putString("collapse_key", it) }
            messageType?.let { bundle.putString("message_type", it) }
            messageId?.let { bundle.putString("google.message_id", it) }
            ttl?.let { bundle.putString("google.ttl", it.toString()) }
            // Any data map replaces the empty `additionalData`; every key and value must be a
            // String, because each is cast when copied below.
            data?.let {
                additionalData.clear()
                additionalData.putAll(it)
            }
            val dataBundle = Bundle()
            for ((key, value) in additionalData.entries) {
                dataBundle.putString(key as String, value as String)
            }
            // Copying `bundle` after the data entries means a data key equal to a field key such
            // as "google.to" is overwritten by the field value.
            dataBundle.putAll(bundle)
            bundle.remove("from")
            return PushMessage(dataBundle)
        }

        // Returns the stored value, or `default` when the key is absent or stored as null.
        @JvmStatic
        fun getPreferenceOrDefault(
            preferences: PreferenceMap,
            key: PreferenceKey<*>,
            default: Serializable?
        ): Any? {
            val value: Any? =
                preferences.valueOf(key)
            return if (value == null) default else value
        }

        // Copies only the fields present in the message's bundle, so absent keys are missing from
        // the map rather than mapped to null.
        @JvmStatic
        fun remoteMessageToMap(remoteMessage: PushMessage): HashMap<String, Any?> {
            val remoteMessageMap =
                HashMap<String, Any?>()
            val messageMap =
                HashMap<String, Any?>()
            val bundle = remoteMessage.bundle
            if (bundle.getString("collapse_key") != null) {
                remoteMessageMap["collapseKey"] = bundle.getString("collapse_key")
            }
            if (bundle.getString("from") != null) {
                remoteMessageMap["from"] = bundle.getString("from")
            }
            if (bundle.getString("google.to") != null) {
                remoteMessageMap["to"] = bundle.getString("google.to")
            }
            if (remoteMessage.messageId() != null) {
                remoteMessageMap["messageId"] = remoteMessage.messageId()
            }
            if (bundle.getString("message_type") != null) {
                remoteMessageMap["messageType"] = bundle.getString("message_type")
            }
            val data = remoteMessage.data()
            // The "data" entry is always set, as an empty map when the message carries no data.
            if (!data.isEmpty()) {
                for ((key, value) in data) {
                    messageMap[key] = value
                }
            }
            remoteMessageMap["data"] = messageMap
            val ttlValue = bundle.get("google.ttl")
            // Accepts an Int or a numeric String; an unparsable string is logged and gives 0, as
            // does a missing value, so "3600" gives 3600 and "abc" gives 0.
            remoteMessageMap["ttl"] = when (ttlValue) {
                is Int -> ttlValue
                is String -> try {
                    ttlValue.toInt()
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid TTL: $ttlValue")
                    0
                }
                else -> 0
            }
            val sentTimeValue = bundle.get("google.sent_time")
            // Follows the same rule as ttl but with Long, defaulting to 0L when absent or
            // unparsable.
            remoteMessageMap["sentTime"] = when (sentTimeValue) {
                is Long -> sentTimeValue
                is String -> try {
                    sentTimeValue.toLong()
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid sent time: $sentTimeValue")
                    0L
                }
                else -> 0L
            }
            // A notification adds a "notification" map whose platform fields are nested under
            // "android"; only non-null fields are copied.
            if (remoteMessage.notification() != null) {
                val notification = remoteMessage.notification()
                val notificationMap =
                    HashMap<String, Any?>()
                val androidMap =
                    HashMap<String, Any?>()
                notification?.title?.let { notificationMap["title"] = it }
                notification?.titleLocKey?.let { notificationMap["titleLocKey"] = it }
                // Arrays of localization arguments become lists so the map holds only list and map
                // containers.
                notification?.titleLocArgs?.let {
                    notificationMap["titleLocArgs"] =
                        Arrays.asList(*it)
                }
                notification?.body?.let { notificationMap["body"] = it }
                notification?.bodyLocKey?.let { notificationMap["bodyLocKey"] = it }
                notification?.bodyLocArgs?.let {
                    notificationMap["bodyLocArgs"] =
                        Arrays.asList(*it)
                }
                notification?.channelId?.let { androidMap["channelId"] = it }
                notification?.clickAction?.let { androidMap["clickAction"] = it }
                notification?.color?.let { androidMap["color"] = it }
                notification?.icon?.let { androidMap["smallIcon"] = it }
                // The image URL is parsed and converted back to a string.
                notification?.imageUrl?.let { urlString ->
                    val uri = Uri.parse(urlString)
                    androidMap["imageUrl"] = uri.toString()
                }
                notification?.link?.let { androidMap["link"] = it.toString() }
                notification?.notificationCount?.let { androidMap["count"] = it }
                notification?.notificationPriority?.let { androidMap["priority"] = it }
                notification?.sound?.let { androidMap["sound"] = it }
                notification?.ticker?.let { androidMap["ticker"] = it }
                notification?.visibility?.let { androidMap["visibility"] = it }
                notification?.tag?.let { androidMap["tag"] = it }
                notificationMap["android"] = androidMap
                remoteMessageMap["notification"] = notificationMap
            }
            // Returns a new map each time; keys "data", "ttl" and "sentTime" are always present,
            // while the others depend on the message.
            return remoteMessageMap
        }
    }
}
