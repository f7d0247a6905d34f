package com.guicedee.activitymaster.fsdm.services;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;

/** Stand-in for the data warehouse's bindings: each service under its raw and its wildcard key, one instance each. */
public class FsdmModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(EnterpriseService.class).in(Singleton.class);
        bind(ClassificationService.class).in(Singleton.class);
        bind(ResourceItemService.class).in(Singleton.class);
        bind(ArrangementsService.class).in(Singleton.class);
        bind(IEnterpriseService.class).to(EnterpriseService.class);
        bind(new TypeLiteral<IEnterpriseService<?>>() {}).to(EnterpriseService.class);
        bind(IClassificationService.class).to(ClassificationService.class);
        bind(new TypeLiteral<IClassificationService<?>>() {}).to(ClassificationService.class);
        bind(IResourceItemService.class).to(ResourceItemService.class);
        bind(new TypeLiteral<IResourceItemService<?>>() {}).to(ResourceItemService.class);
        bind(IArrangementsService.class).to(ArrangementsService.class);
        bind(new TypeLiteral<IArrangementsService<?>>() {}).to(ArrangementsService.class);
    }
}
