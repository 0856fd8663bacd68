package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ConstructorDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.FieldDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InitDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.InterfaceDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.MethodDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.ObjectTypeDirective;
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.util.HashUtils;
import io.embrace.android.gradle.swazzler.util.JavassistUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.CtPrimitiveType;
import javassist.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Swazzles one or more classes or interfaces in a single class. Referenced superclasses and interfaces are not
 * modified.
 * <p>
 * Please note, it is up to the user to write correct Java code that does not cause issues with the Java compiler.
 * If the class or interface being referenced from the method or initialization block is different than the one
 * being swazzled, compiler errors can be rectified by fully qualifying the classname, for example:
 * </p>
 * <p>
 * <pre><code>
 *     this.$_getClassId() != foo.package.Foo.$_classId
 * </code></pre>
 * </p>
 */
@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
public final class Swazzler {

    /**
     * Context.
     */
    final Context context;

    /**
     * Swazzle manifest.
     */
    final SwazzleManifest manifest;

    /**
     * The classpool.
     */
    final ClassPool classPool;

    /**
     * Map of class swazzle definitions.
     */
    final Map<String, ClassDirective> classDirectives;

    /**
     * Map of interface swazzle definitions.
     */
    final Map<String, InterfaceDirective> interfaceDirectives;

    /**
     * Method swazzle name suffix to use while swazzling.
     */
    final String methodSuffix;

    /**
     * The macro pattern as a compiled regular expression.
     */
    static final Pattern SWAZZLE_METHOD_BODY_PATTERN = Pattern.compile("\\$\\.(?<macro>[A-Z]*)");

    /**
     * Regex pattern group name used to return the macro name.
     */
    static final String PATTERN_GROUP_MACRO = "macro";

    /**
     * Method definition used to add the swazzle method {@code $_getClassId()} to a swazzled class.
     * The method will return the internal class id, or <i>swazzle id</i>, so that swazzle injects can determine
     * the exact class that has been swazzled.
     */
    static final String METHOD_DEF_GET_CLASS_ID = "public long $_getClassId(){ return %s.$_classId; }";

    /**
     * Statement inserted into a swazzled method that effectively makes the title method a <i>swazzle inject</i>. An
     * inject is responsible for detecting the specific swazzled class that was instantiated, therefore determining
     * which method to execute. This inject is appropriate for methods that return a value.
     */
    static final String RETURN_SWAZZLE_INJECT_CHECK =
        "{ if ($_getClassId() != $_classId) { return %s($$); } }";

    /**
     * Statement inserted into a swazzled method that effectively makes the title method a <i>swazzle inject</i>. An
     * inject is responsible for detecting the specific swazzled class that was instantiated, therefore determining
     * which method to execute. This inject is appropriate for methods that do not return a value (always {@code void}).
     */
    static final String NO_RETURN_SWAZZLE_INJECT_CHECK =
        "{ if ($_getClassId() != $_classId) { %s($$); return; } }";

    /**
     * Constructor.
     *
     * @param context   The compiler context instance.
     * @param classPool The class pool instance.
     */
    public Swazzler(Context context, ClassPool classPool) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(classPool, "Class pool is null.");
        this.context = context;
        this.classPool = classPool;
        this.manifest = this.context.getSwazzleManifest();
        this.classDirectives = this.manifest.getClasses();
        this.interfaceDirectives = this.manifest.getInterfaces();
        this.methodSuffix = this.manifest.getMethodSuffix();
    }

    /**
     * Returns a list of the class and all its superclasses that are enhanced by class swazzle directives.
     *
     * @param clazz The input class.
     * @return List of all applicable class directives.
     * @throws Exception Thrown if a superclass cannot be resolved.
     */
    public List<ClassDirective> getClassDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        CtClass currentClass = clazz;

        // Superclasses.
        Stack<ClassDirective> classSwazzleDirectives = new Stack<>();
        // The walk starts at the class itself and climbs to the root, so a directive for the class
        // and one for each ancestor are all collected. A superclass that the pool cannot resolve
        // throws here.
        do {
            final ClassDirective classDirective = classDirectives.get(currentClass.getName());
            if (classDirective != null) {
                classSwazzleDirectives.push(classDirective);
            }

            currentClass = currentClass.getSuperclass();
        } while (currentClass != null);

        // Returning the Stack as a List keeps insertion order, so the class's own directive comes
        // first and the most distant ancestor last; iteration does not pop.
        return classSwazzleDirectives;
    }

    /**
     * Returns a list of the interfaces implemented by the input class that are enhanced by interface swazzle
     * directives.
     *
     * @param clazz The input class.
     * @return List of all applicable interface directives.
     * @throws Exception Thrown if an interface cannot be resolved.
     */
    public List<InterfaceDirective> getInterfaceDirectives(CtClass clazz) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }

        // Interfaces.
        List<InterfaceDirective> interfaceSwazzleDirectives = new ArrayList<>();
        // Only interfaces declared directly by this class are matched; interfaces of superclasses
        // or superinterfaces are not examined.
        for (CtClass interfaze : clazz.getInterfaces()) {
            final InterfaceDirective interfaceDirective = interfaceDirectives.get(interfaze.getName());
            if (interfaceDirective != null) {
                interfaceSwazzleDirectives.add(interfaceDirective);
            }
        }

        return interfaceSwazzleDirectives;
    }

    /**
     * Swazzles the class according to the provided swazzle directives.
     *
     * @param clazz             Target class to swazzle.
     * @param directive         The class or interface swazzle directive.
     * @throws Exception Thrown if the swazzle directives could not be processed.
     */
    public void swazzleClass(CtClass clazz, ObjectTypeDirective directive) throws Exception {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }
        if (directive == null) {
            throw new IllegalArgumentException("Directive is null.");
        }

        InitDirective initDirective = directive.getInit();
        Map<String, FieldDirective> fields = directive.getFields();
        Map<String, ConstructorDirective> constructorDirectives = directive.getConstructors();
        Map<String, MethodDirective> methodDirectives = directive.getMethods();

        // Fields are added first so that init, constructor and method bodies compiled afterwards
        // can refer to them. Compiling code that names a field not yet added would fail.
        for (FieldDirective field : fields.values()) {
            swazzleField(clazz, field);
        }
        if (initDirective != null) {
            swazzleInit(clazz, initDirective);
        }
        for (ConstructorDirective constructorDirective : constructorDirectives.values()) {
            swazzleConstructor(clazz, constructorDirective);
        }
        for (MethodDirective methodDirective : methodDirectives.values()) {
            swazzleMethod(clazz, methodDirective);
        }

    }

    /**
     * Adds new fields to the class or interface.
     *
     * @param clazz     Target class to swazzle.
     * @param directive The field definition.
     * @throws Exception Thrown if the field definition could not be processed.
     */
    void swazzleField(CtClass clazz, FieldDirective directive) throws Exception {
        clazz.addField(new CtField(classPool.get(directive.getType()), directive.getName(), clazz));
    }

    /**
     * Swazzles all constructors.
     *
     * @param clazz     Target class to swazzle.
     * @param directive The init directive.
     * @throws Exception Thrown if the init directive could not be processed.
     */
    void swazzleInit(CtClass clazz, InitDirective directive) throws Exception {

        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();

        // Every declared constructor is changed, including those that delegate to this(...), so
        // the same snippet can run more than once for one object.
        for (CtConstructor method : clazz.getDeclaredConstructors()) {
            if (!StringUtils.isBlank(preSuper)) {
                method.insertBefore(preSuper);
            }
            if (!StringUtils.isBlank(postSuper)) {
                method.insertBeforeBody(postSuper);
            }
            if (!StringUtils.isBlank(postBody)) {
                method.insertAfter(postBody);
            }
        }

    }

    /**
     * Modifies or replaces a constructor.
     *
     * @param clazz     Target class to swazzle.
     * @param directive The constructor directive.
     * @throws Exception Thrown if the constructor directive cannot be processed.
     */
    @SuppressWarnings("PMD.UseVarargs")
    void swazzleConstructor(CtClass clazz, ConstructorDirective directive) throws Exception {

        CtConstructor targetConstructor = clazz.getConstructor(directive.getSignature());

        String preSuper = directive.getPreSuper();
        String postSuper = directive.getPostSuper();
        String postBody = directive.getPostBody();
        String body = directive.getBody();

        if (!StringUtils.isBlank(preSuper)) {
            targetConstructor.insertBefore(preSuper);
        }
        if (!StringUtils.isBlank(postSuper)) {
            targetConstructor.insertBeforeBody(postSuper);
        }
        if (!StringUtils.isBlank(postBody)) {
            targetConstructor.insertAfter(postBody);
        }
        // Setting the body runs last and replaces the whole constructor, discarding any snippet
        // inserted just above for the same directive.
        if (!StringUtils.isBlank(body)) {
            targetConstructor.setBody(CtNewConstructor.make(body, clazz), null);
        }

    }

    /**
     * Modifies a method. If the class declares the target method, it is renamed using
     * {@link #getNextSwazzledMethodName(CtClass, String)} and made {@code private}; otherwise the superclass's
     * method is referenced. A new method is then created from the directive body, with macros replaced, and
     * added to the class.
     *
     * @param clazz     Target class to swazzle.
     * @param directive The method directive.
     * @throws Exception Thrown if the method directive could not be processed.
     */
    @SuppressWarnings("PMD.UseVarargs")
    void swazzleMethod(CtClass clazz, MethodDirective directive) throws Exception {

        // Check whether the class declares the target method.
        CtMethod targetMethod = JavassistUtils.findDeclaredMethod(clazz, directive.getName(), directive.getSignature());

        String targetMethodName;
        // When the class declares the method, the original is kept under a new private name so the
        // generated method can call it; otherwise the call goes to the superclass, with the name
        // built from the directive.
        if (targetMethod != null) {

            // Rename the declared method to the next swazzled name and make it private.
            targetMethodName = getNextSwazzledMethodName(clazz, targetMethod.getName());
            targetMethod.setName(targetMethodName);
            targetMethod.setModifiers(Modifier.setPrivate(targetMethod.getModifiers()));
        } else {
            // The method is not declared in this class. We keep a reference to the method in the
            // superclass so that the swazzle macros work as expected.
            targetMethodName = SwazzleConstants.JAVA_KEYWORD_PREFIX_SUPER + directive.getName();
        }

        // Check and replace macros found in the body. Identify if we have any instances on the macro marker ('$.'),
        // then replace the body with the macro mapping. If the macro has an unknown name, throw an exception.
        StringBuffer bodyBuffer = new StringBuffer();
        Matcher matcher = SWAZZLE_METHOD_BODY_PATTERN.matcher(directive.getBody());
        // Only "$." followed by upper-case letters is a macro; an empty name, such as "$."
        // followed by a lower-case letter, reaches the switch as "" and fails as unknown.
        while (matcher.find()) {
            String macro = matcher.group(PATTERN_GROUP_MACRO);
            if (macro == null) {
                throw new SwazzlerException(String.format(
                    "Null macro is method swazzle directive definition {class=%s, method=%s}.",
                    clazz.getName(),
                    directive.getName()));
            }

            switch (macro) {
                case SwazzleConstants.SWAZZLE_MACRO_METHOD:
                    // quoteReplacement keeps a "$" in the target name from being read as a group
                    // reference by appendReplacement.
                    matcher.appendReplacement(bodyBuffer, Matcher.quoteReplacement(targetMethodName));
                    break;

                default:
                    throw new SwazzlerException(String.format(
                        "Unknown macro in method swazzle directive definition {macro=%s, "
                            + "class=%s, method=%s}.",
                        macro,
                        clazz.getName(),
                        directive.getName()));
            }
        }
        // The text after the last macro is copied here; without this step the end of the body
        // would be lost.
        matcher.appendTail(bodyBuffer);

        // Make the method.
        CtMethod method = CtNewMethod.make(bodyBuffer.toString(), clazz);

        // Insert swazzle inject check.
        method.insertBefore(getSwazzleInjectCheck(method.getReturnType(), targetMethodName));

        // Add the method to the class.
        clazz.addMethod(method);

    }

    /**
     * When a class is swazzled, it is modified to add class metadata: a static class id field and its getter.
     *
     * @param clazz The target class.
     * @throws Exception Thrown if the class cannot be modified.
     */
    void onPreSwazzleClass(CtClass clazz) throws Exception {

        // Add static $_classId long field and initialize with the CRC32 of the class name.
        CtField classIdField = new CtField(classPool.get("long"), "$_classId", clazz);
        // Only STATIC is set, replacing any default modifiers, so the field is package-private and
        // not final.
        classIdField.setModifiers(Modifier.STATIC);
        // The id is a constant derived from the class name, so each swazzled class in a hierarchy
        // gets its own value, and $_getClassId() overridden in a subclass reports that subclass's
        // id.
        clazz.addField(classIdField, CtField.Initializer.constant(HashUtils.generateCrc32Hash(clazz.getName())));

        // Add the getter for the class id.
        clazz.addMethod(CtNewMethod.make(String.format(METHOD_DEF_GET_CLASS_ID, clazz.getName()), clazz));

    }

    /**
     * Returns the swazzle inject check. This check calls the given method instead if the swazzle id of the
     * instance does not correspond with that of the swazzled class.
     *
     * @param returnType         Return type of the swazzled method.
     * @param swazzledMethodName Name of the method to call from the check.
     * @return The swazzle inject snippet.
     */
    private String getSwazzleInjectCheck(CtClass returnType, String swazzledMethodName) {
        // Void methods need a bare return after the call; the other template returns the call's
        // result.
        return String.format(returnType.equals(CtPrimitiveType.voidType)
            ? Swazzler.NO_RETURN_SWAZZLE_INJECT_CHECK
            : Swazzler.RETURN_SWAZZLE_INJECT_CHECK, swazzledMethodName);
    }

    /**
     * Returns a unique name for a renamed method in the class. We do this by counting the declared methods
     * whose names already start with the method name followed by {@link #methodSuffix}, and appending that
     * number to the method name and suffix.
     *
     * @param clazz      Target class to swazzle.
     * @param methodName Method base name.
     * @return New swazzle method name.
     */
    private String getNextSwazzledMethodName(CtClass clazz, String methodName) {
        if (clazz == null) {
            throw new IllegalArgumentException("Input class is null.");
        }
        if (StringUtils.isBlank(methodName)) {
            throw new IllegalArgumentException("Input method Name is null or empty.");
        }

        // The count covers every declared method starting with the prefix, including ones renamed
        // on earlier passes. For example, with suffix "_s", one existing "onCreate_s0" yields
        // "onCreate_s1".
        long count = Arrays.stream(clazz.getDeclaredMethods())
            .filter(m -> m.getName()
                .startsWith(String.format("%s%s", methodName, methodSuffix)))
            .count();

        return String.format("%s%s%d", methodName, methodSuffix, count);
    }

}
