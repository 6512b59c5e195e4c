/*
 * Converts between JSON text and plain Java values: maps, lists, strings, Byte, Integer and Float
 * numbers, Boolean and null. encode picks a writer by runtime type and recurses through
 * encodeObject and encodeArray for nested values. decode wraps the text in a StringBuffer that
 * every decode helper consumes from the front, deleting what it reads, so the buffer's first
 * character is always the next unread one. decodeFromStringBuffer dispatches on that character,
 * and decode then requires that only whitespace is left.
 */
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonEncoder
{
	public static String encode(Object theObject) throws Exception
	{
		// A null value fails every instanceof test, so it reaches the null branch; any other type,
		// such as Long or Double, ends in a plain Exception that aborts the whole encoding.
		if (theObject instanceof Map)
			return encodeObject((Map<String,Object>) theObject);
			
		else if (theObject instanceof List)
			return encodeArray((List<Object>) theObject);
			
		else if (theObject instanceof String)
			return encodeString((String) theObject);
			
		else if (theObject instanceof Byte)
			return encodeByte((Byte) theObject);
			
		else if (theObject instanceof Integer)
			return encodeInteger((Integer) theObject);
			
		else if (theObject instanceof Float)
			return encodeFloat((Float) theObject);
			
		else if (theObject instanceof Boolean)
			return encodeBoolean((Boolean) theObject);
			
		else if (theObject == null)
			return encodeNull();
			
		else
			throw new Exception();
	}


	/**
	 * Returns a Map, List, String, Boolean, Float or null. Whitespace-only input yields null. Text
	 * after the value makes it throw: for "[1] x" the array consumes "[1]", skipSpaces leaves "x",
	 * and the length check fails.
	 */
	public static Object decode(String jsonString) throws Exception
	{
		StringBuffer jsonStringBuffer;
		Object result;

		jsonStringBuffer = new StringBuffer(jsonString);

		result = decodeFromStringBuffer(jsonStringBuffer);

		skipSpaces(jsonStringBuffer);

		// This also catches input whose first character starts no value, such as "x", because
		// decodeFromStringBuffer returns null for it without consuming anything.
		if (jsonStringBuffer.length() > 0)
			throw new Exception();

		return result;
	}

	private static String encodeObject(Map<String,Object> map) throws Exception
	{
		StringBuffer result;
		Set<String> keys;
		Iterator<String> iterator;
		String key;

		result = new StringBuffer();

		result.append("{");
		keys = map.keySet();
		iterator = keys.iterator();

		while (iterator.hasNext())
		{
			key = iterator.next();

			// Until the first pair is written the buffer holds only "{", so a length of 1 means no
			// comma is needed yet. Pairs follow the map's keySet iteration order.
			if (result.length() != 1) result.append(",");

			result.append(encodeString(key));
			result.append(":");
			// A nested map or list recurses through encode, so an unsupported value anywhere
			// inside makes the whole call throw.
			result.append(encode(map.get(key)));
		}
		result.append("}");

		return result.toString();
	}



	private static String encodeArray(List<Object> array) throws Exception
	{
		StringBuffer result;

		result = new StringBuffer();

		result.append("[");
		for (int i = 0; i < array.size(); i++)
		{
			if (i != 0) result.append(",");
			result.append(encode(array.get(i)));
		}
		result.append("]");

		return result.toString();
	}

	private static String encodeString(String string)
	{
		StringBuffer result;

		result = new StringBuffer();

		result.append("\"");
		for (int i = 0; i < string.length(); i++)
		{
			char theChar;

			theChar = string.charAt(i);

			switch (theChar)
			{
				case '"':
					result.append("\\\"");
					break;

				case '\\':
					result.append("\\\\");
					break;

				case 0x8:
					result.append("\\b");
					break;

				case 0xc:
					result.append("\\f");
					break;

				case 0xa:
					result.append("\\n");
					break;

				case 0xd:
					result.append("\\r");
					break;

				case 0x9:
					result.append("\\t");
					break;

				default:
					if (theChar < 0x20 || theChar == 0x7f)
					{
						String hex;

						result.append("\\u");
						hex = Integer.toHexString(theChar);

						for (int j = hex.length(); j < 4; j++)
							result.append('0');

						result.append(hex);
					}
					else
					{
						result.append(theChar);
					}
					break;
			}
		}	
		result.append("\"");

		return result.toString();
	}

	private static String encodeByte(byte value)
	{
		return "" + value;
	}

	private static String encodeInteger(int value)
	{
		return "" + value;
	}

	private static String encodeFloat(float value)
	{
		// Float.toString may use exponent form, e.g. 1.0E10, which decodeNumber's pattern accepts.
		return "" + value;
	}

	private static String encodeBoolean(boolean value)
	{
		return (value ? "true" : "false");
	}

	private static String encodeNull()
	{
		return "null";
	}

	private static Object decodeFromStringBuffer(StringBuffer jsonString) throws Exception
	{
		char firstChar = 0;
		int i;

		// Skips only space, tab, CR and LF here, a narrower set than the Character.isWhitespace
		// test in skipSpaces.
		for (i = 0; i < jsonString.length(); i++)
		{
			firstChar = jsonString.charAt(i);
			if (firstChar == 0x20 || 
				firstChar == 0x9 ||
				firstChar == 0xd ||
				firstChar == 0xa)
				continue;
			else
				break;
		}

		// Empty or all-whitespace input returns null and leaves the buffer untouched.
		if (i >= jsonString.length())
			return null;

		// Eliminate all preceeding spaces

		jsonString.delete(0, i);

		// The default case returns null without consuming anything, so the calling loop or decode
		// sees the same character again and accepts or rejects it there.
		switch (firstChar)
		{
			case '{':
				return decodeObject(jsonString);

			case '[':
				return decodeArray(jsonString);
			
			case '"':
				return decodeString(jsonString);
				
			case 't':
				return decodeTrue(jsonString);

			case 'f':
				return decodeFalse(jsonString);

			case 'n':
				return decodeNull(jsonString);

			case '-':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				return decodeNumber(jsonString);

			default:
				return null;
		}
	}

	/**
	 * Expects '{' at the front and consumes through the matching '}'. A repeated key overwrites
	 * the earlier value, and the HashMap does not keep key order.
	 */
	private static Map<String,Object> decodeObject(StringBuffer jsonString) throws Exception
	{
		Map<String,Object> result;
		char theChar;

		result = new HashMap<String,Object>();

		theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);

		if (theChar != '{')
			throw new Exception();

		while (jsonString.length() > 0)
		{
			// Skip all spaces preceeding the name

			skipSpaces(jsonString);
			
			// If the input ends here, charAt throws StringIndexOutOfBoundsException instead of the
			// plain Exception.
			theChar = jsonString.charAt(0);

			// Check for immediate close
			
			if (theChar == '}')
			{
				jsonString.deleteCharAt(0);
				return result;
			}
			
			// Get name 
			
			String key;
			
			theChar = jsonString.charAt(0);
			
			if (theChar != '"')

			{
				int i;
				
				// Allow names to be provided as plain strings
				
				for (i = 0; i < jsonString.length(); i++)
				{
					// An unquoted key runs up to whitespace or ':', e.g. {a:1} gives key "a".
					theChar = jsonString.charAt(i);
					
					if (Character.isWhitespace(theChar) || theChar == ':')
						break;
				}
				
				// After spaces are skipped, i is 0 only when the key position holds ':', as in
				// "{:1}".
				if (i == 0)
					throw new Exception();

				key = jsonString.substring(0, i);
				
				jsonString.delete(0, i);
				
			}
			else
			{
				key = decodeString(jsonString);
			}
				
			// Skip all spaces preceeding the ':' separator

			skipSpaces(jsonString);
			
			// Skip the ':' separator

			theChar = jsonString.charAt(0);

			if (theChar != ':')
				throw new Exception();

			jsonString.deleteCharAt(0);

			// Skip all spaces preceeding the value

			skipSpaces(jsonString);

			// Decode value and assign in the table

			result.put(key, decodeFromStringBuffer(jsonString));

			// get the next character after the value

			skipSpaces(jsonString);

			theChar = jsonString.charAt(0);

			// The comma is consumed, but a '}' is left in place so the next pass of the loop
			// closes the object; so "{a:1,}" is accepted.
			if (theChar == ',')
			{
				jsonString.deleteCharAt(0);
			}
			else if (theChar != '}')
			{
				throw new Exception();
			}
		}

		// If we are here then the string terminated abruptly, throw an exception
		
		throw new Exception();

	}

	/**
	 * Expects '[' at the front and consumes through ']'. It follows the same loop shape as
	 * decodeObject, and "[1,]" is accepted because the ']' after the comma closes the array on the
	 * next pass.
	 */
	private static List<Object> decodeArray(StringBuffer jsonString) throws Exception
	{
		List<Object> result;
		char theChar;

		result = new ArrayList<Object>();

		theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);

		if (theChar != '[')
			throw new Exception();

		while (jsonString.length() > 0)
		{
			// Skip all spaces preceeding the value.

			skipSpaces(jsonString);

			theChar = jsonString.charAt(0);

			// Check for immediate [ ] array

			if (theChar == ']')
			{
				jsonString.deleteCharAt(0);
				return result;
			}

			// Decode value
		
			result.add(decodeFromStringBuffer(jsonString));
	
			// Skip all spaces preceeding the next ',' or ']'

			skipSpaces(jsonString);

			theChar = jsonString.charAt(0);

			// Check if we have more array elements

			if (theChar == ',')
			{
				jsonString.deleteCharAt(0);
			}
			else if (theChar != ']')
			{
				throw new Exception();
			}
		}

		// If we are here then the string terminated abruptly, throw an exception
		
		throw new Exception();
	}

	/**
	 * Expects a '"' at the front and consumes through the closing quote. Raw characters, including
	 * control characters, are copied as they are, and only escapes are translated.
	 */
	private static String decodeString(StringBuffer jsonString) throws Exception
	{
		StringBuffer stringBuffer;
		char theChar;

		// Create a string buffer to store string characters
		stringBuffer = new StringBuffer();

		// Read next character

		theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);

		if (theChar != '"')
			throw new Exception();

		// Now read all string characters up to the next '"'

		while (jsonString.length() > 0)
		{
			theChar = jsonString.charAt(0);
			jsonString.deleteCharAt(0);

			switch (theChar)
			{
				case '"': return stringBuffer.toString();

				case '\\':
					if (jsonString.length() == 0)
						throw new Exception();			

					theChar = jsonString.charAt(0);
					jsonString.deleteCharAt(0);
			
					switch (theChar)
					{
						case '"':
							stringBuffer.append('"');
							break;
						
						case '\\':
							stringBuffer.append('\\');
							break;
						
						case '/':
							stringBuffer.append('/');
							break;
						
						case 'b':
							// Back space
							stringBuffer.append((char) 0x8);
							break;
						
						case 'f':
							// Form feed
							stringBuffer.append((char) 0xc);
							break;
						
						case 'n':
							// New line
							stringBuffer.append((char) 0xa);
							break;
						
						case 'r':
							// Carriage return
							stringBuffer.append((char) 0xd);
							break;
						
						case 't':
							// Horizontal Tab
							stringBuffer.append((char) 0x9);
							break;
							
						case 'u':
							// Must be 4 hex characters
						{
							String hex;
							Integer unicode;
		
							if (jsonString.length() < 4)	
								throw new Exception();
			
							hex = jsonString.substring(0, 4);
							jsonString.delete(0, 4);
			
							// Integer.valueOf throws NumberFormatException for non-hex text. Four
							// hex digits give at most 0xFFFF, so the value fits a char, e.g.
							// "00e9" is 233.
							unicode = Integer.valueOf(hex, 16);
							stringBuffer.append((char) unicode.shortValue());
						
						}	break;
					
						default:		
							throw new Exception();
					}
					break;

				default:
					stringBuffer.append(theChar);
					break;
			}
		}

		// If we are here then the string terminated abruptly, throw an exception
		
		throw new Exception();
	
	}

	private static boolean decodeTrue(StringBuffer jsonString) throws Exception
	{
		// The caller chose this method by the leading 't', so the whole literal must still match
		// or an Exception is thrown.
		if (jsonString.length() < 4 || !"true".equals(jsonString.substring(0, 4)))
			throw new Exception();

		jsonString.delete(0, 4);
		return true;
	}

	private static Boolean decodeFalse(StringBuffer jsonString) throws Exception
	{
		if (jsonString.length() < 5 || !"false".equals(jsonString.substring(0, 5)))
			throw new Exception();

		jsonString.delete(0, 5);
		return false;
	}

	private static Object decodeNull(StringBuffer jsonString) throws Exception
	{
		if (jsonString.length() < 4 || !"null".equals(jsonString.substring(0, 4)))
			throw new Exception();

		jsonString.delete(0, 4);
		return null;
	}

	private static Object decodeNumber(StringBuffer jsonString) throws Exception
	{
		Pattern pattern;
		Matcher matcher;
		int end;
		String numberString;

		// find() can match anywhere, so the start() check below requires the number at the front:
		// for "-a5" it matches "5" at index 2 and throws.
		pattern = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
		matcher = pattern.matcher(jsonString);
		
		if (!matcher.find() || matcher.start() != 0)
			throw new Exception();
			
		// Only the longest valid prefix is consumed: for "01" the match is "0", and the "1" left
		// behind is rejected by the caller.
		end = matcher.end();
		numberString = jsonString.substring(0, end);
		jsonString.delete(0, end);
		
		// Fractions and exponents are parsed as floats, plain integers of any size as BigIntegers; both return a Float
		return (numberString.indexOf('.') != -1 || numberString.indexOf('e') != -1 || numberString.indexOf('E') != -1) ?
				Float.parseFloat(numberString) :
				new BigInteger(numberString).floatValue();
	}


	// Eliminates all preceeding whitespace characters

	private static void skipSpaces(StringBuffer jsonString)
	{
		// Uses Character.isWhitespace, so more characters count as space here than in
		// decodeFromStringBuffer's first scan.
		char theChar = 0;

		while (jsonString.length() > 0)
		{
			theChar = jsonString.charAt(0);
			
			if (!Character.isWhitespace(theChar))
				 return;
			
			jsonString.deleteCharAt(0);	
		}
	}
}
