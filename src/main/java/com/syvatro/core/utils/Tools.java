package com.syvatro.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.syvatro.core.exceptions.MustNeverHappenException;
import com.syvatro.core.interfaces.FragmentLifecycleListener;
import com.syvatro.core.interfaces.Function;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Tools {

    private static final String TAG = Tools.class.getSimpleName();

    /**
     * Sizes in bytes
     */
    public static final long Byte = 1;
    public static final long KiloByte = Byte * 1024;
    public static final long MegaByte = KiloByte * 1024;

    /**
     * Lengths in milliseconds
     */
    public static final long Second = 1000;
    public static final long Minute = Second * 60;
    public static final long Hour = Minute * 60;
    public static final long Day = Hour * 24;
    public static final long Week = Day * 7;
    public static final long Month = 2558304000L;

    /**
     * Splits duration into days, hours, minutes, seconds and milliseconds, then substitutes dd,
     * hh, mm, ss and ms into the lowercased format. Example: 90061001 ms with "dd:hh:mm:ss.ms"
     * gives "01:01:01:01.001". Unmatched fields are dropped, so hours above 23 always roll into
     * days.
     */
    public static String getDurationAsString(String format, long duration) {
        format = format.toLowerCase();

        int days = (int) (duration / (Day));
        duration = duration - (days * Day);
        int hours = (int) (duration / (Hour));
        duration = duration - (hours * Hour);
        int minutes = (int) (duration / (Minute));
        duration = duration - (minutes * Minute);
        int seconds = (int) (duration / (Second));
        duration = duration - (seconds * Second);
        // Divides by Byte, which is 1, so this keeps the leftover milliseconds unchanged.
        int milliseconds = (int) (duration / (Byte));

        format = format.replace("dd", (days < 10 ? "0" + days : days + ""));
        format = format.replace("hh", (hours < 10 ? "0" + hours : hours + ""));
        format = format.replace("mm", (minutes < 10 ? "0" + minutes : minutes + ""));
        // "ss" is replaced before "ms", so a format that has "mss" loses its "ss" first.
        format = format.replace("ss", (seconds < 10 ? "0" + seconds : seconds + ""));
        format = format.replace("ms", (milliseconds < 10 ? "00" + milliseconds : milliseconds < 100 ? "0" + milliseconds : milliseconds + ""));
        return format;
    }

    /**
     * create a new instance of the given class.
     *
     * @param c   Class to instantiate
     * @param <T> The class type
     * @return the new instance of the given Type
     */
    public static <T> T createNewInstance(final Class<T> c) {
        try {
            final Constructor<T> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            final T newInstance = constructor.newInstance();
            // Access is turned back off once the instance exists; the reflective override is only
            // needed for the call itself.
            constructor.setAccessible(false);
            return newInstance;
        } catch (Exception e) {
            // Every reflective failure, including a missing no-arg constructor, surfaces as an
            // unchecked exception wrapping the cause.
            throw new RuntimeException("MUST NEVER HAPPENED Cannot instantiate Class type: " + c, e);
        }
    }

    /**
     * create a new instance of the given class.
     *
     * @param c    Class to instantiate
     * @param that wherefrom
     * @param <T>  The class type
     * @return the new instance of the given Type
     */
    public static <T> T createNewInnerClassInstance(final Class<T> c, final Object that) {
        try {
            // Looks up a constructor whose only parameter is exactly the runtime class of that,
            // which is how a non-static inner class takes its enclosing instance. A subclass
            // instance of the outer class will not match.
            final Constructor<T> constructor = c.getDeclaredConstructor(that.getClass());
            constructor.setAccessible(true);
            final T newInstance = constructor.newInstance(that);
            constructor.setAccessible(false);
            return newInstance;
        } catch (Exception e) {
            throw new RuntimeException("MUST NEVER HAPPENED Cannot instantiate Class type: " + c, e);
        }
    }

    /**
     * Reads a stream untill its EOF
     *
     * @param is
     * @return the string read from the Stream
     * @throws IOException case something fails to read the stream
     */
    public static String readFully(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        return new String(readFullyAsByteArray(is));
    }

    public static byte[] readFullyAsByteArray(InputStream is) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toByteArray();
    }

    /**
     * Reads all data from an InputStream and copies to an OutputStream.
     *
     * @param is Source
     * @param os Destination
     * @throws IOException
     */
    public static void copyStreamFully(final InputStream is, final OutputStream os) throws IOException {
        {
            final byte[] buffer = new byte[1024];
            int length;
            long bytesRead = 0;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
                bytesRead += length;
                // Flushes roughly every megabyte, so large copies do not sit buffered until the
                // end; the final partial chunk is not flushed here.
                if (bytesRead >= MegaByte) {
                    os.flush();
                    bytesRead = 0;
                }
            }
        }
    }

    /**
     * Deletes a file or directory
     *
     * @param file - the file to delete.
     * @return false if the file is a directory without listable entries, otherwise true
     * @throws IOException
     */
    public static boolean delete(final File file) throws IOException {
        boolean success = true;
        // A path that is neither a directory nor a file, such as one that does not exist, is left
        // alone and reports true.
        if (file.isDirectory()) {
            success = deleteDirectory(file);
        } else if (file.isFile()) {
            success = deleteFile(file);
        }
        Log.d(TAG, "deleting: " + file.getAbsolutePath() + " isDirectory? " + file.isDirectory() + " deleted? :" + success);
        return success;
    }

    /**
     * Recursive function to delete a directory and all the entries in it.
     *
     * @param file directory to delete
     * @return did some entry exist?
     * @throws IOException
     */
    private static boolean deleteDirectory(final File file) throws IOException {
        final File[] files = file.listFiles();
        // An empty or unlistable directory is removed without checking the result and reports
        // false.
        if (files == null || files.length == 0) {
            file.delete();
            return false;
        }
        boolean success = false;
        for (final File file1 : files) {
            // Each child is deleted through delete, so nested directories recurse; the result is
            // true if any child reported true.
            success |= delete(file1);
        }
        boolean currentSuccess = file.delete();
        if (!currentSuccess) {
            // A directory that still cannot be removed after its children are deleted raises an
            // IOException instead of returning false.
            throw new IOException("Failed to delete directory: " + file.getAbsolutePath());
        }
        success |= currentSuccess;
        return success;
    }

    private static boolean deleteFile(final File file) throws IOException {
        boolean currentSuccess = file.delete();
        if (!currentSuccess) {
            throw new IOException("Failed to delete file: " + file.getAbsolutePath());
        }
        return currentSuccess;
    }

    public static boolean mkdir(final File file) {
        return file.mkdir();
    }

    /**
     * Reflects the names of the static fields in the given Class and creates cross reference between them as key/value in both directions.
     *
     * @param c The class to reflect
     */
    public static HashMap<Object, Object> getFieldsCrossMappings(final Class<?> c) {
        final HashMap<Object, Object> map = new HashMap<Object, Object>();
        try {
            for (final Field field : c.getDeclaredFields()) {
                final boolean isAccessible = field.isAccessible();
                if (!isAccessible) {
                    field.setAccessible(true);
                }
                // Every declared field must be a static int-compatible field; any other field
                // throws, and the whole call fails with a RuntimeException.
                final Object key = field.getInt(null);
                final Object value = field.getName();
                if (!isAccessible) {
                    field.setAccessible(false);
                }
                // Both directions go in one map, so a name and a value that collide, or two fields
                // with equal values, overwrite each other.
                map.put(key, value);
                map.put(value, key);
            }
        } catch (Exception e) {
            throw new RuntimeException("This should not happend", e);
        }
        return map;
    }

    public static Method[] getAllMethodsWithAnnotation(final Class<?> T, final Class<? extends Annotation> annotationClass) {
        final Method[] methods = T.getDeclaredMethods();
        final Vector<Method> result = new Vector<Method>();
        for (final Method m : methods) {
            if (m.getAnnotation(annotationClass) != null) {
                result.add(m);
            }
        }
        return result.toArray(new Method[result.size()]);
    }

    /**
     * will join all objects by their toString() method separated with "separator" string
     *
     * @param separator the separator string
     * @param input     the obects to join
     * @return the new joined string
     */
    public static String join(final String separator, final Object... input) {
        // A null varargs array gives the literal text "null" rather than throwing.
        if (input == null) {
            return "null";
        }
        return join(new Function<Object, String>() {
            @Override
            public String map(final Object input) {
                return input.toString();
            }
        }, separator, input);
    }

    /**
     * will join all objects by their toString() method separated with "separator" string
     *
     * @param mapper    maps class-type T to String
     * @param separator the separator string
     * @param input     the obects to join
     * @return the new joined string
     */
    @SafeVarargs
    public static <T> String join(final Function<T, String> mapper, final String separator, final T... input) {
        String result = "";
        for (int i = 0; i < input.length; i++) {
            final T s = input[i];
            // The mapper is called for null elements too; the default join mapper throws on them.
            result += mapper.map(s);
            // Only the last position goes without a separator.
            if (i != input.length - 1) {
                result += separator;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(final List<T> list, final Class<T> t) {
        return list.toArray(newArray(t, list.size()));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(final Set<T> set, final Class<T> t) {
        return set.toArray(newArray(t, set.size()));
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] newArray(final Class<T> t, final int numOfElements) {
        // Reflection is needed because a generic T[] cannot be created directly.
        return (T[]) Array.newInstance(t, numOfElements);
    }

    /**
     * checks that the current running thread is the UI-thread.
     *
     * @return is current thread the UI thread?
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * an abstraction for reflection and generics pain
     *
     * @param enumType the enum type
     * @return it's values() method
     */
    public static <T> T[] getEnumValues(final Class<T> enumType) {
        return enumType.getEnumConstants();
    }

    /**
     * Will append new Element to Array
     *
     * @param array   the array
     * @param element the element
     * @return the new array
     */
    public static <T> T[] append(final T[] array, final T element) {
        final T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }

    /**
     * removes an element from the given element
     *
     * @param array   the array
     * @param element the element to remove
     * @return the new array without the removed element
     */
    public static <T> T[] removeElement(final T[] array, final T element) {
        // Uses equals, so only the first matching element is removed; no match returns the same
        // array.
        final int index = Arrays.asList(array).indexOf(element);
        return removeElement(array, index);
    }

    /**
     * removes an element from the given index
     *
     * @param array the array
     * @param index the element index
     * @return the new array without the removed element
     */
    public static <T> T[] removeElement(final T[] array, final int index) {
        if (index == -1) {
            return array;
        }
        // Shifts the tail left inside the shorter copy, so the caller's array stays as it was.
        final T[] result = Arrays.copyOf(array, array.length - 1);
        System.arraycopy(array, index + 1, result, index, (array.length - 1) - index);
        return result;
    }

    /**
     * keeps the elements of source for which the predicate returns true
     *
     * @param clazz     the element type of the returned array
     * @param predicate decides which elements to keep
     * @param source    Original Items
     * @return new Items array with the accepted elements
     */
    @SuppressWarnings("unchecked")
    public static <SourceType> SourceType[] filter(final Class<SourceType> clazz, final Function<SourceType, Boolean> predicate, final SourceType... source) {
        final List<SourceType> result = new ArrayList<SourceType>();
        for (final SourceType item : source) {
            final Boolean mapResult = predicate.map(item);
            // A null predicate result counts as rejection.
            if (mapResult != null && mapResult) {
                result.add(item);
            }

        }
        return toArray(result, clazz);
    }

    /**
     * @param resultType the return experecte array type
     * @param mapper     the converting function  source-type -> result-type
     * @param source     original array
     * @return a new Array with its elements mapped according to the given mapper
     */
    public static <SourceType, TargetType> TargetType[] map(final Class<TargetType> resultType,
                                                            final Function<SourceType, TargetType> mapper, final SourceType[] source) {
        final TargetType[] result = Tools.newArray(resultType, source.length);
        for (int i = 0; i < source.length; i++) {
            result[i] = mapper.map(source[i]);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static int dpToPx(final Resources res, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    public static int spToPx(final Resources res, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dp, res.getDisplayMetrics());
    }

    public static Point getScreenSize(final Context context) {
        Point size = new Point();
        if (context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            try {
                // Uses getSize reflectively and falls back to the older width and height getters
                // if it is not available. A null context gives a 0,0 point.
                Method mGetRawH = Display.class.getMethod("getSize", Point.class);
                mGetRawH.invoke(display, size);
            } catch (Exception e) {
                size = new Point(display.getWidth(), display.getHeight());
            }
        }
        return size;
    }

    public static int getRandomNumber(final int maxExclusive) {
        // Random.nextInt rejects zero, so a bound of zero returns 0 instead; negative bounds still
        // throw.
        if (maxExclusive == 0) {
            return maxExclusive;
        }
        //returns a random number from [0-maxExclusive)
        return new Random().nextInt(maxExclusive);
    }

    public static <T extends Enum<?>> T getRandomEnumValue(final Class<T> enumClazz) {
        final T[] values = getEnumValues(enumClazz);
        // An enum with no constants makes this index 0 into an empty array and throw.
        return values[getRandomNumber(values.length)];
    }

    public static final void MUST_NEVER_HAPPEN(Object o1, Object o2, String msg) {
        // Throws when both arguments are the same reference, including both being null.
        if (o1 == o2) {
            throw new MustNeverHappenException(msg);
        }
    }

    public static final String removeHtmlTags(final String htmlText) {
        // Removes anything between angle brackets; entities and unclosed tags are left as they
        // are.
        return htmlText.replaceAll("<[^>]*>", "");
    }

    /**
     * is elem inside items
     */
    public static boolean contains(FragmentLifecycleListener[] items, FragmentLifecycleListener elem) {
        for (FragmentLifecycleListener item : items) {
            // Matches by reference, not by equals.
            if (item == elem) {
                return true;
            }
        }
        return false;
    }

    public final static void archive(final File zipfile, final File... files) throws IOException {
        try {
            final byte[] buffer = new byte[1024];
            // Create the ZIP file
            final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));

            for (final File file : files) {
                // Entries are named by file name only, so files with the same name in different
                // directories become duplicate entries.
                out.putNextEntry(new ZipEntry(file.getName()));

                // Transfer bytes from the file to the ZIP file
                FileInputStream in = new FileInputStream(file);
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                // Complete the entry
                in.close();
                out.closeEntry();
            }
            // Complete the ZIP file
            out.close();
        } catch (IOException e) {
            // IO failures are printed and rethrown, so callers do not go on with a broken archive.
            e.printStackTrace();
            throw e;
        }
    }

    public static final String exceptionToString(final String msg, final Throwable e) {
        // Prefers the cause's message when there is one; a null message appears as "null".
        final String append = e != null ? "-" + (e.getCause() != null ? e.getCause() : e).getMessage() : "";
        final String result = msg + append;
        // Output is cut to at most 300 characters.
        if (result.length() > 300) {
            return result.substring(0, 300);
        }
        return result;
    }

    public final static String getFormattedDated(final long time, final String dateFormat) {
        return new SimpleDateFormat(dateFormat).format(time);
    }

    public final static long dateWithDays(final long time, final int days) {
        final Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(time);
        // add carries into the month and year, so the 31st plus one day is the 1st of the next month.
        instance.add(Calendar.DATE, days);
        return instance.getTimeInMillis();
    }

    public static final long dateDifference(final long start, final long end, final TimeUnit unitsToRetrieve) {
        final long diff = end - start;
        // The difference is in milliseconds, as the other date helpers take.
        return unitsToRetrieve.convert(diff, TimeUnit.MILLISECONDS);
    }
}
