package com.pellevan.saypromo.core

/** The promo ad screen that Android starts: hand the ad store a pending show first. */
class SayPromoAdActivity : AdActivity()
