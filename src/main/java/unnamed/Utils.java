/*
 * Static helpers that share no state. sha1Hex hashes a string to lower-case hex, and getRawClass
 * and getCallResponseType reduce java.lang.reflect types to a Class or to a Call's type argument.
 * getRawClass calls itself on each part it unwraps until it reaches a plain Class, so nested forms
 * such as a list of arrays reduce one layer at a time. launchApp starts another installed package
 * through the activity's package manager.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for ApiService: the request signature hash and the type lookups its call adapter needs.
 */
public class Utils {

    /**
     * Indexed by a 4-bit value from 0 to 15 to give that value's hex digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits.
     */
    public static String sha1Hex(String text) {
        try {
            // Every Java platform must provide SHA-1, so the catch below is not expected to run.
            // The digest is always 20 bytes, which gives 40 characters.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The high nibble comes first. Masking with 0xf drops the sign bits that >> copies
                // from a negative byte, so byte -89 (0xA7) gives HEX[10] 'a' and then HEX[7] '7'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
                out[i * 2 + 1] = HEX[digest[i] & 0xf];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class a type erases to: List for List<String>, String[] for T[] with T a String, and the
     * bound for a wildcard or type variable.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array of the erased component is built only to get its class.
            return Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            // Only the first upper bound is used, so "? super X" erases to Object, its implicit
            // upper bound.
            return getRawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable<?>) type).getBounds();
            // An intersection bound such as T extends A & B erases to A, the first bound.
            return bounds.length == 0 ? Object.class : getRawClass(bounds[0]);
        }
        throw new IllegalArgumentException("Unexpected type: " + type);
    }

    /**
     * The T of a Call<T>-like return type; "? extends T" gives T.
     */
    public static Type getCallResponseType(Type returnType) {
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalArgumentException("Call return type must be parameterized as Call<Foo> or Call<? extends Foo>");
        }
        // Only the first type argument is read, so a type with two arguments gives the first.
        Type responseType = ((ParameterizedType) returnType).getActualTypeArguments()[0];
        if (responseType instanceof WildcardType) {
            // A bare "?" has Object as its upper bound, so it gives Object.
            return ((WildcardType) responseType).getUpperBounds()[0];
        }
        return responseType;
    }

    /**
     * Opens the installed app's launcher screen; nothing happens when the package has none.
     */
    public static void launchApp(String packageName, Activity activity) {
        // This is also null when the package is not installed.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
