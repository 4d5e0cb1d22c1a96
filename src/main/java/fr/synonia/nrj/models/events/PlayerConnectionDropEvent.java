package fr.synonia.nrj.models.events;

/** The stream connection dropped (load error or audio underrun). */
public class PlayerConnectionDropEvent {}
