/*
 * The library's dependency graph: one instance of each collaborator for one AlexaSetup.setup.
 */
package de.torvatec.connected.lib.setup.di

import dagger.Component
import de.torvatec.connected.lib.setup.IAlexaStreamingFacade
import javax.inject.Singleton

@Singleton
@Component(modules = [AlexaModule::class, StreamingModule::class])
interface AlexaComponent {
    fun streamingFacade(): IAlexaStreamingFacade
}
