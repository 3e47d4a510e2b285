/*
 * Package-private helper whose b returns the string it receives, unchanged and untouched.
 */
package torvirix.gmal.cm;

// Stand-in: the real loader of the constants this package hides is missing. It decodes nothing
// and hands back the text it is given; every call's argument is blank, so it returns "".
final class ConstantLoader {

    static String b(String s) {
        return s;
    }
}
