/*
 * Package-private helper whose D returns the string it receives, unchanged and untouched.
 */
package torvirix.gmal.cm;

// Stand-in: the real decoder of the strings this package hides is missing. It decodes nothing
// and hands back the text it is given; every call's argument is blank, so it returns "".
final class StringDecoder {

    static String D(String s) {
        return s;
    }
}
