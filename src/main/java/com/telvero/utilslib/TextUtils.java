package com.telvero.utilslib;

/**
 * proporciona métodos para la manipulación de Strings.
 */
public class TextUtils
{
	public static String getStringSatisfyingPlateFormat(String matricula)
	{
		String cadena = "";
		if (matricula!=null && matricula.length()>0)
		{
			// Stripping happens before the 10-character cap: "ab-12 34" becomes "AB1234".
			cadena = matricula.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
			if (cadena.length()>=C.MAX_PLATE_LENGTH)
			{
				// Máximo 10 caracteres.
				cadena = cadena.substring(0, C.MAX_PLATE_LENGTH);
			}
		}
		return cadena;
	}

	/**
	 * Prototipo inicial de los métodos mas simples para añadir pads de un string
	 */
	public static String getStringLeftPadded(int value, String fill, int totalLength)
	{
		return getStringLeftPadded(String.valueOf(value), fill, totalLength);
	}

	/**
	 * fill is added once per missing character: (7, "0", 3) gives
	 * "007".
	 */
	public static String getStringLeftPadded(String value, String fill, int totalLength)
	{
		StringBuilder buffer = new StringBuilder();

		int length = 0;
		if (value != null)
		{
			length = value.length();
		}

		int leftSize = totalLength - length;
		if (leftSize > 0 && fill != null)
		{
			while (leftSize > 0)
			{
				buffer.append(fill);
				leftSize--;
			}
		}
		buffer.append(value);

		return buffer.toString();
	}
}
