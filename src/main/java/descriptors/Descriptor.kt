package descriptors

/** Describes a value's type; unwrapFrame looks through nullable wrappers to the class it names. */
interface Descriptor
