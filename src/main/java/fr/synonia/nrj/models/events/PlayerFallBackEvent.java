package fr.synonia.nrj.models.events;

/** The stream url failed: the player moves to the radio's next url. */
public class PlayerFallBackEvent {}
