package com.altarex.mod.hooks

import android.content.Context
import com.altarex.mod.SettingsStore
import com.torsazo.yukihookapi.hook.param.PackageParam
import com.torsazo.yukihookapi.hook.param.PackageParamWrapper
import com.torsazo.yukihookapi.hook.xposed.prefs.YukiHookPrefsBridge
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XC_MethodHook.MethodHookParam
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.reflect.Member

/** What a hooked member returns unless a callback sets a result. */
internal const val NOT_SET = "original result"

/**
 * The hook tests' rule: points the hookers' prefs at the file [store] (the settings app's) writes, loads hookers
 * through a real PackageParam and runs the callbacks they placed as the framework does around a call.
 */
internal class HookHarness : ExternalResource() {
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var store: SettingsStore
    private var before: Map<Member, Set<XC_MethodHook>> = emptyMap()

    override fun before() {
        System.setProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY, File(context.applicationInfo.dataDir, "shared_prefs").path)
        store = SettingsStore(context)
    }

    override fun after() {
        System.clearProperty(YukiHookPrefsBridge.PREFS_DIR_PROPERTY)
    }

    /** Runs [install] in [packageName], whose class loader is [classes]; [fire] runs the hooks placed from then on. */
    fun load(packageName: String, classes: ClassLoader, install: PackageParam.() -> Unit) {
        before = recorded()
        PackageParam(PackageParamWrapper(packageName, classes, null)).install()
    }

    /**
     * Calls the members [match] picks as the framework does with the hooks placed since the last load: before
     * callbacks, then, unless one set a result, the original (which returns [result]), then after callbacks.
     */
    fun fire(member: String, match: (Member) -> Boolean, thisObject: Any?, args: Array<out Any?>, result: Any? = NOT_SET,
             original: (MethodHookParam) -> Unit = {}): MethodHookParam {
        val hooks = recorded().filterKeys(match).flatMap { (placed, hooks) -> hooks - before[placed].orEmpty() }.distinct()
        assertTrue("$member is not hooked", hooks.isNotEmpty())
        val param = MethodHookParam().also { it.thisObject = thisObject; it.args = arrayOf(*args); it.result = NOT_SET }
        hooks.forEach { call(it, "beforeHookedMethod", param) }
        if (param.result === NOT_SET) param.result = result.also { original(param) }
        hooks.forEach { call(it, "afterHookedMethod", param) }
        return param
    }

    /**
     * Defines the host classes the hookers look up by name. Each extends its stand-in and keeps its constructors;
     * "<init>(descriptor)" adds one calling the stand-in's no-argument constructor, "name(descriptor)" a native
     * method, "name:type" a public field.
     */
    class HostClasses(private val classes: Map<String, Pair<Class<*>, List<String>>>) : ClassLoader(HookHarness::class.java.classLoader) {
        override fun findClass(name: String): Class<*> {
            val (base, members) = classes[name] ?: throw ClassNotFoundException(name)
            val superName = Type.getInternalName(base)
            val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
            writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, superName, null)
            val (added, others) = members.partition { it.startsWith("<init>") }
            val constructors = base.constructors.map { Type.getConstructorDescriptor(it).let { d -> d to d } } + added.map { it.removePrefix("<init>") to "()V" }
            for ((descriptor, superDescriptor) in constructors) writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", descriptor, null, null).run {
                visitVarInsn(Opcodes.ALOAD, 0)
                if (superDescriptor == descriptor) {
                    Type.getArgumentTypes(descriptor).fold(1) { slot, type -> visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot); slot + type.size }
                }
                visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", superDescriptor, false)
                visitInsn(Opcodes.RETURN)
                visitMaxs(0, 0)
            }
            for (member in others) {
                if (':' in member) writer.visitField(Opcodes.ACC_PUBLIC, member.substringBefore(':'), member.substringAfter(':'), null, null)
                else writer.visitMethod(Opcodes.ACC_PUBLIC or Opcodes.ACC_NATIVE, member.substringBefore('('), member.substring(member.indexOf('(')), null, null)
            }
            val bytes = writer.toByteArray()
            return defineClass(name, bytes, 0, bytes.size)
        }
    }

    companion object {
        /** Runs a hook's protected callback, "beforeHookedMethod" or "afterHookedMethod". */
        fun call(hook: XC_MethodHook, phase: String, param: MethodHookParam) {
            XC_MethodHook::class.java.getDeclaredMethod(phase, MethodHookParam::class.java).apply { isAccessible = true }.invoke(hook, param)
        }

        /** Runs [block] and returns what it printed: the Xposed log goes to System.out. */
        fun stdout(block: () -> Unit): String {
            val log = ByteArrayOutputStream()
            val out = System.out
            System.setOut(PrintStream(log, true))
            try {
                block()
            } finally {
                System.setOut(out)
            }
            return log.toString()
        }

        @Suppress("UNCHECKED_CAST")
        private fun recorded(): Map<Member, Set<XC_MethodHook>> {
            val map = XposedBridge::class.java.getDeclaredField("hookedMethodCallbacks").apply { isAccessible = true }.get(null) as Map<Member, Set<XC_MethodHook>>
            return synchronized(map) { map.mapValues { it.value.toSet() } }
        }
    }
}
