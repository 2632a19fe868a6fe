/*
 * Stand-in for the YukiHookAPI hook library (com.torsazo.yukihookapi), written from this project's
 * callers: the Java type constants. Native method patching is not rebuilt.
 * IntType/intType and BooleanType/booleanType are fields, so their getters do not clash on the JVM.
 */
package com.torsazo.yukihookapi.hook.type.java

@JvmField
val IntType: Class<*> = Int::class.java

@JvmField
val intType: Class<*> = Int::class.java

@JvmField
val BooleanType: Class<*> = Boolean::class.java

@JvmField
val booleanType: Class<*> = Boolean::class.java

@JvmField
val FloatType: Class<*> = Float::class.java

@JvmField
val StringClass: Class<*> = String::class.java
