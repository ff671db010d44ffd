/*
 * Supplies a parameter converter for java.awt.Color. getConverter offers a ColorConverter whenever
 * the requested type can hold a Color. The converter maps an empty value to null and parses
 * anything else with ColorUtils. Input that cannot be parsed becomes an InvalidValueException,
 * which the base class reports as a bad request.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.conqat.lib.commons.color.ColorUtils;
import org.conqat.lib.commons.string.StringUtils;

/**
 * Converts string to {@link Color} object or null.
 */
@Provider
public class ColorConverterProvider implements ParamConverterProvider {
	@SuppressWarnings("unchecked")
	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// isAssignableFrom also matches supertypes of Color, such as Object. Returning null lets
		// the runtime try other providers.
		if (rawType.isAssignableFrom(Color.class)) {
			return (ParamConverter<P>) new ColorConverter(annotations);
		}
		return null;
	}

	private static class ColorConverter extends GenericConverterBase<Color> {
		private ColorConverter(Annotation[] annotations) {
			super(annotations, value -> convert(value));
		}

		private static Color convert(String colorString) throws InvalidValueException {
			// Lets an absent or empty parameter arrive as null instead of failing.
			if (StringUtils.isEmpty(colorString)) {
				return null;
			}
			Color color = ColorUtils.fromString(colorString);
			if (color == null) {
				throw new InvalidValueException(
						"Color value must either be of the form #AABBCC or a simple color name.");
			}
			return color;
		}
	}
}
