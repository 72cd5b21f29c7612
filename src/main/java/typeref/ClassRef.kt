package typeref

import descriptors.Descriptor
import kotlin.reflect.KClass

/** A descriptor that names a class. */
class ClassRef(val kClass: KClass<*>) : Descriptor
