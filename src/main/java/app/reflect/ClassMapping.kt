package app.reflect

import kotlin.reflect.KClass

/**
 * Gibt die [java.lang.Class]-Instanz zurück, die den gleichen Typ repraesentiert wie dieser [KClass];
 * fuer primitive Typen die zugehoerige Wrapper-Klasse.
 */
fun <T : Any> KClass<T>.toJavaClass() : Class<T>{
    // Primitive classes such as int are swapped for their boxed class, so the result can be used
    // in isInstance or cast checks on boxed values; void has no wrapper here and passes through
    // unchanged.
    val jclass = this.java.let {
        if(it.isPrimitive) {
            when (it.name) {
                "double" -> Double::class.javaObjectType
                "int" -> Int::class.javaObjectType
                "byte" -> Byte::class.javaObjectType
                "char" -> Char::class.javaObjectType
                "long" -> Long::class.javaObjectType
                "boolean" -> Boolean::class.javaObjectType
                "float" -> Float::class.javaObjectType
                "short" -> Short::class.javaObjectType
                else -> it
            }
        } else it
    }
    // The unchecked cast holds because a boxed class stands for the same Kotlin type as its
    // primitive.
    @Suppress("UNCHECKED_CAST")
    return jclass as Class<T>
}
