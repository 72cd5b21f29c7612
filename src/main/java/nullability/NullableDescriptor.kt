package nullability

import descriptors.Descriptor

/** The nullable form of original. */
class NullableDescriptor(val original: Descriptor) : Descriptor
