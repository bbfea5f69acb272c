/*
 * Static helpers for duration formatting, reflective construction, stream reading and copying,
 * recursive file deletion and reflective lookups of fields and annotated methods. They share only
 * the time-unit constants, which getDurationAsString uses.
 */
package com.syvatro.mypermissions.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Tools
{
	//FOR 29.6 days
	public static final long Month=2558304000L;
	public static final int Day=24*3600*1000;
	public static final int Week=7*24*3600*1000;
	public static final int Hour=3600*1000;
	public static final int Minute=60*1000;
	public static final int Second=1000;
	
	// Splits duration into days, hours, minutes, seconds and milliseconds, then replaces dd, hh,
	// mm, ss and ms in the lowercased format, padding to two digits (three for ms); days have no
	// cap. For example 90061001 with "dd:hh:mm:ss.ms" gives "01:01:01:01.001".
	public static final String getDurationAsString(String format,long duration){
		String toRet=format.toLowerCase();;
		int days=(int) (duration/Day);
		long afterDays=duration-((long) days*Day);
		int hours=(int) (afterDays/Hour);
		long afterHours=afterDays-(hours*Hour);
		int minutes=(int) (afterHours/Minute);
		long afterMinutes=afterHours-(minutes*Minute);
		int seconds=(int) (afterMinutes/Second);
		int milliseconds=(int) (afterMinutes-(seconds*Second));
		
		toRet=toRet.replace("dd", (days<10?"0":"")+days);
		toRet=toRet.replace("hh", (hours<10?"0":"")+hours);
		toRet=toRet.replace("mm", (minutes<10?"0":"")+minutes);
		toRet=toRet.replace("ss", (seconds<10?"0":"")+seconds);
		toRet=toRet.replace("ms", (milliseconds<10?"00":(milliseconds<100?"0":""))+milliseconds);
		
		
		return toRet;
	}
	/**
	 * Instantiate a new class from a type using the private Constructor
	 */
	public static final <Type> Type createNewInstance(Class<Type> managerType)
	{
		try
		{
			// Finds a no-argument constructor of any visibility and turns access back off
			// afterwards; any failure, including one thrown by the constructor, becomes a
			// RuntimeException.
			Constructor<Type> constructor = managerType.getDeclaredConstructor();
			constructor.setAccessible(true);
			Type instance = constructor.newInstance();
			constructor.setAccessible(false);

			return instance;

		}
		catch (Exception e)
		{
			throw new RuntimeException("MUST NEVER HAPPENED Cannot instantiate Class type: " + managerType, e);
		}
	}
	public static final <Type> Type createNewInnerClassInstance(Class<Type> managerType, Object wrapper)
	{
		try
		{
			// An inner class constructor takes its enclosing instance, and this lookup uses
			// wrapper's exact runtime class as the parameter type, so it fails when wrapper is a
			// subclass.
			Constructor<Type> constructor = managerType.getDeclaredConstructor(wrapper.getClass());
			constructor.setAccessible(true);
			Type instance = constructor.newInstance(wrapper);
			constructor.setAccessible(false);

			return instance;

		}
		catch (Exception e)
		{
			throw new RuntimeException("MUST NEVER HAPPENED Cannot instantiate Class type: " + managerType, e);
		}
	}
	
	public static final String readFully(InputStream inputStream) throws IOException
	{
		return new String(readFullyAsByteArray(inputStream));
	}

	public static final byte[] readFullyAsByteArray(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = 0;
		// Reads 1024-byte chunks until end of stream; the stream is left open for the caller.
		while ((length = inputStream.read(buffer)) != -1)
		{
			baos.write(buffer, 0, length);
		}
		return baos.toByteArray();
	}

	public static final void copyStreamFully(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		int length = 0;
		byte[] buffer = new byte[1024];
		// Same loop as readFullyAsByteArray, but outputStream is neither flushed nor closed here.
		while ((length = inputStream.read(buffer)) != -1)
		{
			outputStream.write(buffer, 0, length);
		}
	}
	
	// Deletes depth first, children before their directory; the first failed delete throws, and
	// whatever was already removed stays gone.
	public static void delete(File toDelete) throws IOException {
		if (toDelete.isDirectory()) {
			deleteDirectory(toDelete);
		} else {
			deleteFile(toDelete);
		}
	}
	
	private static void deleteDirectory(File toDelete) throws IOException {
		File[] files = toDelete.listFiles();
		// listFiles gives null on an I/O error; then nothing is deleted and no exception is
		// thrown.
		if (files != null) {
			for (File file : files) {
				delete(file);
			}
			if (!toDelete.delete()) {
				throw new IOException("Failed to delete directory: " + toDelete.getAbsolutePath());
			}
		}
	}

	private static void deleteFile(File toDelete) throws IOException {
		if (!toDelete.delete()) {
			throw new IOException("Failed to delete file: " + toDelete.getAbsolutePath());
		}
		
	}
	
	// Reads each declared field as a static int via getInt(null) and stores it both ways in one
	// map; any field that cannot be read so makes the whole call throw. Fields sharing a value
	// leave that key to whichever comes later.
	public static final HashMap<Object, Object> getFieldsCrossMappings(Class<?> resourceClass)
	{
		HashMap<Object, Object> resourceMap = new HashMap<Object, Object>();

		Field[] fields = resourceClass.getDeclaredFields();
		for (Field field : fields)
		{
			try {
				boolean accessible = field.isAccessible();
				if (!accessible) {
					field.setAccessible(true);
				}
				int value = field.getInt(null);
				String name = field.getName();
				if (!accessible) {
					field.setAccessible(false);
				}
				resourceMap.put(value, name);
				resourceMap.put(name, value);
			} catch (Exception e) {
				throw new RuntimeException("This should not happend", e);
			}
		}
		return resourceMap;
	}
	
	
	// Only methods declared on _class itself, of any visibility, and only annotations retained at
	// runtime are found.
	public static Method[] getAllMethodsWithAnnotation(Class<?> _class, Class<? extends Annotation> annotationType) {

		Method[] methods = _class.getDeclaredMethods();

		Vector<Method> methodList = new Vector<Method>();
		for (Method method : methods) {
			if (method.getAnnotation(annotationType) != null) {
				methodList.add(method);
			}
		}
		return methodList.toArray(new Method[methodList.size()]);
	}
		
}
