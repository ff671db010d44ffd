/*
 * Registers Jersey's CDI extensions with the initialization context, then adds each class that the
 * class index reports as annotated with @Path as a bean class, so that CDI handles Jersey's
 * resource classes.
 */
package com.melnevo.service.framework.impl.cdi;

import com.melnevo.commons.annotation.ClassIndexUtils;
import com.melnevo.core.cdi.CdiConfiguration;
import com.melnevo.core.cdi.CdiInitializationContext;

import jakarta.ws.rs.Path;

import org.glassfish.jersey.ext.cdi1x.internal.CdiComponentProvider;
import org.glassfish.jersey.ext.cdi1x.internal.ProcessAllAnnotatedTypes;
import org.glassfish.jersey.ext.cdi1x.servlet.internal.CdiExternalRequestScopeExtension;

/**
 * Jersey specific CDI configuration.
 */
public class JerseyCdiConfiguration implements CdiConfiguration {

    @Override
    public void configure(CdiInitializationContext context) {
        context.addExtensionClass(CdiComponentProvider.class)
                .addExtensionClass(ProcessAllAnnotatedTypes.class)
                .addExtensionClass(CdiExternalRequestScopeExtension.class);
        // Bean registration rests on the class index alone: a @Path class that the index does not
        // list is never added here.
        for (Class<?> serviceClass : ClassIndexUtils.getAnnotated(Path.class)) {
            context.addBeanClass(serviceClass);
        }
    }
}
