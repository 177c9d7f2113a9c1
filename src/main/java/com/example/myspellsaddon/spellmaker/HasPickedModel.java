package com.example.myspellsaddon.spellmaker;

/** An entity drawn with the model its spell's caster picked from the {@link ModelCatalog}. */
public interface HasPickedModel {
    /** The picked model's catalog id; empty when none was picked. */
    String getModelId();
}
