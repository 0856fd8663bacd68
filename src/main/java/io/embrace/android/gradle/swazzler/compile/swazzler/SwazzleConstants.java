package io.embrace.android.gradle.swazzler.compile.swazzler;

/**
 * Constants related to swazzling.
 */
public final class SwazzleConstants {

    /**
     * The swazzle method macro expands to the name of the renamed original method, or to the method name
     * prefixed by {@link #JAVA_KEYWORD_PREFIX_SUPER} when the class does not declare the method:
     * <p>
     * <table>
     * <tr valign="top">
     *     <td>
     *         <pre><code>
     * "Foo.swazzleMethod": {
     *   "signature": "()V",
     *   "body":
     *   [
     *     "this.internalSwazzleMethod();",
     *     "{ if (this.$_getClassId() != this.$_classId) { super.internalSwazzleMethod(); } }",
     *   ]
     * }
     * </code></pre>
     * </td>
     * <td style="width:20px">
     * &nbsp;
     * </td>
     * <td>
     * <pre><code>
     * "Foo.swazzleMethod": {
     *   "signature": "()V",
     *   "body":
     *   [
     *     "this.$.METHOD();",
     *     "{ if (this.$_getClassId() != this.$_classId) { super.$.METHOD(); } }",
     *   ]
     * }
     * </code></pre>
     * </td>
     * </tr>
     * </table>
     * </p>
     */
    public static final String SWAZZLE_MACRO_METHOD = "METHOD";

    /**
     * Java keyword prefix to super class of the swazzled class.
     */
    public static final String JAVA_KEYWORD_PREFIX_SUPER = "super.";

    /**
     * Private constructor to prevent instantiation.
     */
    private SwazzleConstants() {
    }

}
