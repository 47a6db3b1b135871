/*
 * Gives ParticleFX interpolated horizontal positions and height for an AlphaParticle at a given
 * tick fraction.
 */
package com.torlenor.mod.client.graphics.fx;

/**
 * Interpolated particle position, implemented by AlphaParticle so ParticleFX can read
 * particle positions from its render list.
 */
public interface ParticlePosition {
    float gpParticleX(float tickAlpha);

    float gpParticleY(float tickAlpha);

    float gpParticleH(float tickAlpha);
}
