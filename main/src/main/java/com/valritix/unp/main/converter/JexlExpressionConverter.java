package com.valritix.unp.main.converter;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

/**
 * Маппинг, позволяющий выполнять произвольное преобразование данных, основанное на выражении EL
 * 
 */

public class JexlExpressionConverter extends ThreadSafeCustomParameterConverter<Object, Object> {

    /**
     * Created on first use and shared by every expression this converter evaluates.
     */
    JexlEngine engine;
    /**
     * Compiled expressions keyed by the hashCode of the expression text returned by
     * getParameter().
     */
    Map<Integer, Expression> expressionMap = new HashMap<Integer, Expression>();

    public JexlExpressionConverter(){
        super(Object.class, Object.class);
    }

    /**
     * Both directions evaluate the same expression. It sees the variables "source" and
     * "destination", and its result becomes the converted value.
     */
    @Override
    public Object convertFrom(Object source, Object destination) {
        return evaluate(source, destination);
    }

    @Override
    public Object convertTo(Object source, Object destination) {
        return evaluate(source, destination);
    }

    /**
     * Вычисляем выражение, передавая в контекст переменные source и destination
     * @param source
     * @param destination
     * @return результат вычисления
     */
    Object evaluate(Object source, Object destination) {
        JexlContext context = new MapContext();
        context.set("source", source);
        context.set("destination", destination);

        return getExpression().evaluate(context);
    }

    /**
     * Кэшируем объекты выражений, каждое из которых создается только для своего выражения
     * @return
     */
    Expression getExpression() {
        // Each expression text is compiled once, and later calls reuse the cached Expression.
        Expression expression = expressionMap.get(getParameter().hashCode());
        if (expression == null) {
            expression = getEngine().createExpression(getParameter());
            expressionMap.put(getParameter().hashCode(), expression);
        }

        return expression;
    }

    JexlEngine getEngine() {
        if (engine == null) {
            engine = new JexlEngine();
        }
        return engine;
    }

}
