/*
 * Builds the argument array for a reflective handler call from the request. Each parameter starts
 * at its type's default value and is then overwritten from the URL's regex capture groups, the
 * decoded query string or the request body, depending on its @PathVariable, @RequestParam or
 * @RequestBody annotation. Parameters with none of these keep the default.
 */
package com.velvirel.web.converter;

import com.velvirel.common.annotation.PathVariable;
import com.velvirel.common.annotation.RequestBody;
import com.velvirel.common.annotation.RequestParam;
import com.velvirel.common.exception.HttpBadRequestException;
import com.velvirel.common.inner.UrlInnerExchange;
import com.velvirel.common.util.ClassUtil;
import com.velvirel.common.util.StringUtils;
import com.velvirel.web.util.SerializationUtil;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ObjectConverter {

    private static final String PATTERN_SPLIT_REG = ",";

    @NotNull
    public Object[] getObjectParams(
            Class<?>[] paramTypes,
            Annotation[][] parameterAnnotations,
            QueryStringDecoder params,
            byte[] body,
            UrlInnerExchange exchange) throws IOException {

        /*
         * 自动转化: 先按参数类型填充默认值
         **/
        Object[] defaultArgs = ClassUtil.getObjectArrayDefaultValue(paramTypes);

        Map<String, List<String>> urlQueryParameters = params.parameters();
        // Counts the @PathVariable parameters seen so far, so the n-th such parameter reads
        // capture group n; for example, the pattern /u/(\d+)/p/(\d+) on /u/7/p/9 gives the first
        // parameter 7 and the second 9.
        int pathIndex = 0;
        for (int i = 0; i < paramTypes.length; i++) {
            Class<?> paramType = paramTypes[i];
            for (int j = 0; j < parameterAnnotations[i].length; j++) {
                Annotation annotation = parameterAnnotations[i][j];
                if (annotation instanceof PathVariable) {
                    pathIndex = pathIndex +1;
                    Pattern compile = Pattern.compile(exchange.getPatternStr());
                    Matcher matcher = compile.matcher(exchange.getSourceUrl());
                    // If find succeeds more than once, the value from the last match is kept; with
                    // no match the default stays.
                    while (matcher.find()) {
                        defaultArgs[i] = ClassUtil.convertValueByClass(paramType, matcher.group(pathIndex));
                    }

                } else if (annotation instanceof RequestParam) {
                    RequestParam requestParam = (RequestParam) annotation;
                    List<String> list = urlQueryParameters.get(requestParam.value());
                    // Only the first value of a repeated query parameter is used.
                    if (list != null && !list.isEmpty()) {
                        if (paramType.isArray()) {

                            // A single value is split on commas and each piece is converted to the
                            // component type, so ids=1,2,3 fills an int[] with 1, 2 and 3.
                            String ps = list.get(0);
                            String[] split = ps.split(PATTERN_SPLIT_REG);
                            Object subArray = Array.newInstance(paramType.getComponentType(), split.length);
                            for (int x = 0; x < split.length; x++) {
                                Array.set(subArray, x, ClassUtil.convertValueByClass(paramType.getComponentType(), split[x]));
                            }

                            defaultArgs[i] = subArray;

                        } else if (List.class.isAssignableFrom(paramType)) {

                            // List parameters get trimmed String elements, with no conversion to
                            // any declared element type.
                            String ps = list.get(0);
                            String[] split = ps.split(PATTERN_SPLIT_REG);
                            List<String> subList = new ArrayList<>(split.length);
                            for (String aSplit : split) {
                                subList.add(aSplit.trim());
                            }
                            defaultArgs[i] = subList;

                        } else {
                            defaultArgs[i] = ClassUtil.convertValueByClass(paramType, list.get(0));
                        }

                    } else {
                        // required 为 false 的话 使用默认值 (通过默认值的属性来判断, 注意, 这里所有基本类型都设置了默认值, 所以这里只能校验必填项参数了)
                        if (requestParam.required() && StringUtils.isBlank(requestParam.defaultValue())) {
                            throw new HttpBadRequestException(params.toString());
                        }
                        defaultArgs[i] = ClassUtil.convertValueByClass(paramType, requestParam.defaultValue());
                    }

                } else if (annotation instanceof RequestBody) {
                    if (paramType == String.class) {
                        // The raw body is decoded as UTF-8 text.
                        defaultArgs[i] = new String(body, StandardCharsets.UTF_8);
                    } else {
                        try {
                            defaultArgs[i] = SerializationUtil.fromJson(body, paramType);
                        } catch (IOException e) {
                            // Unparseable JSON is rethrown only for a required body; an optional
                            // one falls back to the type's default value.
                            if (((RequestBody) annotation).required()) {
                                throw e;
                            }
                            defaultArgs[i] = ClassUtil.getObjectDefaultValue(paramType);
                        }
                    }
                }
            }
        }
        return defaultArgs;
    }


}
