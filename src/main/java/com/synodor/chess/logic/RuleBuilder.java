/*
 * Maps a variant tag to one of three shared Rule instances, trying Chess960 before Pawn and
 * returning the standard rule for any tag neither accepts.
 */
package com.synodor.chess.logic;

/**
 * A Rule factory that creates rule.
 */
public class RuleBuilder {
    public static Rule standard = new RuleStandard();
    public static Rule chess960 = new RuleChess960();
    public static Rule pawn = new RulePawn();

    public static Rule create(String variantTag) {
        if (chess960.isVariantTag(variantTag)) {
            return chess960;
        } else if (pawn.isVariantTag(variantTag)) {
            return pawn;
        } else {
            return standard;
        }
    }
}
