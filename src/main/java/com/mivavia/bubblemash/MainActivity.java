/*
 * Runs a one-screen letter-tapping game: thirteen tiles get random capital letters, re-dealt in
 * two alternating phases 850 ms apart, and the player taps tiles that match the next letter of a
 * level word. A matching tap hides the tile and calls advanceWord, which moves the head of
 * pendingWord onto typedLetters and redraws the word. Once the word is empty, advanceWord raises
 * the level saved under "SC" and shows the level panel or, after level 5, an ending dialog.
 * startLevel reads that saved level to pick the word. Background music loops between onStart and
 * onStop.
 */
package com.mivavia.bubblemash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prefs.store.PrefStore;
import com.prefs.store.PrefStoreConfig;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

/**
 * All game state lives in fields shared by the listeners and the handler callbacks. These all run
 * on the main thread, because every Handler here is created with no looper argument in onCreate or
 * in methods reached from click listeners.
 */
public class MainActivity extends Activity {
    /**
     * Player for the looping background track. It is replaced on each loop and on each onStart,
     * stopped in onStop, and also stopped before the interstitial is shown.
     */
    private MediaPlayer backgroundMusic;
    /**
     * Tiles A to M are the thirteen tappable letters. centerLetter flashes the next letter needed,
     * wordDisplay shows the word with typed letters coloured, and levelOne to levelFour mark
     * finished levels. The remaining views drive the start overlay, the level panel and the
     * first-run intro.
     */
    private TextView tileA, tileB, tileC, tileD, tileE, tileF, tileG, tileH, tileI, tileJ, tileK, tileL, tileM, centerLetter, wordDisplay, levelOne, levelTwo, levelThree, levelFour, playButton, motivationText, gotchaButton, startButton;
    /**
     * dealHandler schedules the second-row deal and refreshHandler the first-row deal; together
     * they form an endless loop that only the back key cancels. centerHandler hides the centre
     * letter 900 ms after it is shown and is replaced by a new Handler each time.
     */
    private Handler dealHandler, refreshHandler, centerHandler;
    /**
     * Tile animations: each deal phase gives a row one of the two sets (sb or bs), and the next
     * phase gives it the other, so every row switches set every 850 ms.
     */
    private Animation sb1Animation, sb2Animation, sb3Animation, sb4Animation, sb5Animation, bs1Animation, bs2Animation, bs3Animation, bs4Animation, bs5Animation;
    /**
     * Played on centerLetter whenever it shows the next letter needed.
     */
    private Animation middleAnimation;
    /**
     * levelsLayout is the panel shown between levels; overlayLayout is the start screen that
     * startButton hides.
     */
    private RelativeLayout levelsLayout, overlayLayout;
    private Random random;
    /**
     * pendingWord holds the letters still to be tapped, next one first, and stays null until
     * startLevel runs. typedLetters collects the letters already matched and is cleared by
     * playButton and by Replay.
     */
    private String pendingWord, typedLetters = "";
    /**
     * Set by a tile's listener just before it calls advanceWord, which appends it to typedLetters.
     */
    private char lastTypedChar;
    /**
     * Per-tile flag: 1 once the tile has been tapped correctly, 0 after its row is re-dealt. A
     * deal phase restarts a tile's animation only while the flag is 0, so tiles in the row that
     * phase does not reset stay still if they were picked in between.
     */
    private int tileAPicked, tileBPicked, tileCPicked, tileDPicked, tileEPicked, tileFPicked, tileGPicked, tileHPicked, tileIPicked, tileJPicked, tileKPicked, tileLPicked,
            tileMPicked;
    /**
     * Loaded in onCreate and again after each close, so that an ad can be ready at the end of
     * level 5. adRequest is reused for every load.
     */
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    /**
     * Releases the previous player and creates one for R.raw.background. When it completes, another
     * is created and started, so the track repeats until onStop stops it. onStart creates a new one
     * each time.
     */
    private void playBackgroundMusic() {
        if (backgroundMusic != null) {
            backgroundMusic.release();
        }
        backgroundMusic = MediaPlayer.create(MainActivity.this, R.raw.background);
        backgroundMusic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playBackgroundMusic();
            }
        });
        backgroundMusic.start();
    }

    // Plays R.raw.bubble once and releases its player when it completes.
    private void playBubble() {
        MediaPlayer bubble = MediaPlayer.create(MainActivity.this, R.raw.bubble);
        bubble.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        bubble.start();
    }

    /**
     * Wires every click listener and must run after onCreate has found the views, since each
     * listener uses the fields directly. The thirteen tile listeners share one pattern: they
     * compare the tile's letter with the head of pendingWord and act only on a match, so a wrong
     * tap does nothing.
     */
    private void bindTileListeners() {
        // Starts the level stored under SC, which can be above 1 if an earlier session left it
        // there, then hides the overlay.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLevel();
                overlayLayout.setVisibility(View.GONE);
            }
        });
        // An empty listener still makes the layout clickable, so taps on the overlay are taken by
        // it instead of reaching views under it.
        overlayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        gotchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit writes synchronously. Any non-empty value under key S makes onCreate skip
                // the intro on later launches.
                getSharedPreferences("S", MODE_PRIVATE).edit().putString("S","S").commit();
                gotchaButton.setVisibility(View.GONE);
                motivationText.setVisibility(View.GONE);
            }
        });
        // Same empty-listener effect as the overlay: taps on the level panel are consumed by it
        // rather than passing to views under it.
        levelsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Starts the next word after a level. advanceWord has already saved the incremented level,
        // so startLevel picks the following word, and typedLetters is cleared so the old word's
        // letters are not coloured into the new one.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                levelsLayout.setVisibility(View.GONE);
                typedLetters = "";
                startLevel();

            }
        });
        // For example, with pendingWord "AIM", tapping a tile showing "A" matches, and a lowercase
        // "a" would match as well because of equalsIgnoreCase.
        tileA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before startLevel has run, pendingWord is null, and after a word is finished it
                // is empty, so charAt throws; the catch turns such taps into no-ops.
                try {
                    String selected = tileA.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        // Cancels the pending 900 ms hide on the current centerHandler, since the
                        // letter is hidden right away below and advanceWord may show the next one.
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);
                        // Marks the tile so that the deal phase which does not reset this flag
                        // skips restarting its animation.
                        tileAPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        // Disabled and made invisible rather than gone, so the tile keeps its
                        // place in the layout. The next dealFirstRowLetters makes it clickable
                        // again.
                        tileA.setClickable(false);
                        tileA.clearAnimation();

                        tileA.setVisibility(View.INVISIBLE);
                        // Must come after lastTypedChar is assigned, because advanceWord reads it.
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        // Tiles B to M repeat tile A's steps, each with its own picked flag.
        tileB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileB.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileBPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileB.setClickable(false);
                        tileB.clearAnimation();
                        tileB.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileC.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileCPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileC.setClickable(false);
                        tileC.clearAnimation();
                        tileC.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileD.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileDPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileD.setClickable(false);
                        tileD.clearAnimation();
                        tileD.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileE.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileEPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileE.setClickable(false);
                        tileE.clearAnimation();
                        tileE.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileF.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileFPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileF.setClickable(false);
                        tileF.clearAnimation();
                        tileF.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileG.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileGPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileG.setClickable(false);
                        tileG.clearAnimation();
                        tileG.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileH.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileHPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileH.setClickable(false);
                        tileH.clearAnimation();
                        tileH.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileI.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileIPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileI.setClickable(false);
                        tileI.clearAnimation();
                        tileI.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileJ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileJ.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileJPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileJ.setClickable(false);
                        tileJ.clearAnimation();
                        tileJ.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileK.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileKPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileK.setClickable(false);
                        tileK.clearAnimation();
                        tileK.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileL.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileLPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileL.setClickable(false);
                        tileL.clearAnimation();
                        tileL.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
        tileM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String selected = tileM.getText().toString();
                    if (selected.equalsIgnoreCase(pendingWord.charAt(0) + "")) {
                        playBubble();
                        centerHandler.removeCallbacksAndMessages(null);
                        centerLetter.clearAnimation();
                        centerLetter.setVisibility(View.GONE);

                        tileMPicked = 1;
                        lastTypedChar = selected.charAt(0);
                        tileM.setClickable(false);
                        tileM.clearAnimation();
                        tileM.setVisibility(View.INVISIBLE);
                        advanceWord();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Consumes one matched letter: it appends lastTypedChar to typedLetters, drops the head of
     * pendingWord and redraws the word. If letters remain, it flashes the next one in the centre.
     * If the word is done, it advances the stored level and, after 200 ms, shows the level panel
     * or the ending.
     */
    private void advanceWord() {
        centerHandler.removeCallbacks(new Runnable() {
            @Override
            public void run() {

            }
        });

        centerLetter.clearAnimation();
        centerLetter.setVisibility(View.GONE);
        // Example: with pendingWord "AIM" and lastTypedChar 'A', typedLetters becomes "A" and
        // pendingWord becomes "IM".
        typedLetters += lastTypedChar;
        pendingWord = pendingWord.substring(1, pendingWord.length());
        // The typed part is wrapped in a font tag so that Html.fromHtml colours it. For "AIM"
        // after one tap, the result is a coloured "A" followed by plain "IM".
        String selLetters = "<font color='#19d6c0'>" + typedLetters + "</font>";
        // Html.fromHtml with a flags argument exists only from API 24, so older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wordDisplay.setText(Html.fromHtml(selLetters + pendingWord, Html.FROM_HTML_MODE_LEGACY)); // for 24 api and more
        } else {
            wordDisplay.setText(Html.fromHtml(selLetters + pendingWord));// or for older api
        }

        // Word finished: every letter has been matched.
        if (pendingWord.length() == 0) {
            int level;
            // A stored value that is not a number makes parseInt throw. The catch rewrites it as
            // "1" and reads it back, so level becomes 1.
            try {

                level = Integer.parseInt(PrefStore.with(getApplicationContext()).get("SC").orDefault("1").read());

            } catch (Exception exc) {
                PrefStore.with(getApplicationContext()).put("SC").value("1").save();
                level = Integer.parseInt(PrefStore.with(getApplicationContext()).get("SC").orDefault("1").read());
            }
            // Saves the next level so that playButton's startLevel picks the next word. levelIndex
            // is the level just finished: for example, stored "2" is saved as "3" and levelIndex
            // is 2.
            PrefStore.Editor levelEditor = PrefStore.with(getApplicationContext()).put("SC");
            level = level + 1;
            levelEditor.value("" + level).save();
            final int levelIndex = level - 1;
            centerLetter.clearAnimation();
            centerLetter.setVisibility(View.GONE);
            // A separate Handler for the 200 ms pause before the panel or the ending appears. Tile
            // taps clear only centerHandler, so they cannot cancel this.
            final Handler delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                public void run() {
                    delayHandler.removeCallbacks(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    // Levels 1 to 4 show the panel with every finished level marked. For
                    // levelIndex 3, levelOne, levelTwo and levelThree get roundedlevels, and
                    // levelFour keeps its look.
                    if (levelIndex != 5) {
                        levelsLayout.setVisibility(View.VISIBLE);
                        if (levelIndex >= 1) {
                            levelOne.setBackgroundResource(R.drawable.roundedlevels);
                        }
                        if (levelIndex >= 2) {
                            levelTwo.setBackgroundResource(R.drawable.roundedlevels);
                        }
                        if (levelIndex >= 3) {
                            levelThree.setBackgroundResource(R.drawable.roundedlevels);
                        }
                        if (levelIndex >= 4) {
                            levelFour.setBackgroundResource(R.drawable.roundedlevels);
                        }
                    } else {
                        // The music is stopped only when an ad is actually shown; onAdClosed
                        // restarts it and loads the next ad.
                        if (interstitialAd.isLoaded()) {
                            backgroundMusic.stop();
                            interstitialAd.show();
                        }
                        // The stored level goes back to 1 before the dialog appears, so Replay's
                        // startLevel plays the first word again.
                        PrefStore.with(getApplicationContext()).put("SC").value("1").save();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                        // Not cancelable, so Replay is the only way to close the dialog.
                        dialog.setCancelable(false);
                        dialog.setMessage("Thanks for playing our game, more levels comming soon!!");
                        dialog.setPositiveButton("Replay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clears all four level marks, so the panel does not show them as
                                // finished during the new run.
                                levelOne.setBackgroundResource(R.drawable.roundednot);
                                levelTwo.setBackgroundResource(R.drawable.roundednot);
                                levelThree.setBackgroundResource(R.drawable.roundednot);
                                levelFour.setBackgroundResource(R.drawable.roundednot);
                                typedLetters = "";
                                startLevel();
                            }
                        });
                        dialog.create().show();
                    }
                }
            }, 200);
        } else {

            // Letters remain: the next one is flashed in the centre for 900 ms, the same way
            // startLevel shows the first letter.
            centerLetter.setVisibility(View.VISIBLE);
            centerLetter.setText(pendingWord.charAt(0) + "");
            centerLetter.startAnimation(middleAnimation);
            // A new Handler is assigned each time, so the tile listeners'
            // removeCallbacksAndMessages acts on the latest one.
            centerHandler = new Handler();
            centerHandler.postDelayed(new Runnable() {
                public void run() {

                    centerHandler.removeCallbacks(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });

                    centerLetter.clearAnimation();
                    centerLetter.setVisibility(View.GONE);
                }
            }, 900);
        }
    }

    /**
     * Picks the word for the level stored under SC (1 AIM, 2 FUN, 3 WIN, 4 JOY, 5 COOL), shows it,
     * then flashes its first letter in the centre. Any other stored number leaves pendingWord as
     * it was.
     */
    private void startLevel() {
        int levelIndex = Integer.parseInt(PrefStore.with(getApplicationContext()).get("SC").orDefault("1").read());
        centerHandler.removeCallbacks(new Runnable() {
            @Override
            public void run() {

            }
        });
        if (levelIndex == 1) {
            pendingWord = "AIM";
            wordDisplay.setText(pendingWord);
        } else if (levelIndex == 2) {

            pendingWord = "FUN";
            wordDisplay.setText(pendingWord);
        } else if (levelIndex == 3) {

            pendingWord = "WIN";
            wordDisplay.setText(pendingWord);
        } else if (levelIndex == 4) {

            pendingWord = "JOY";
            wordDisplay.setText(pendingWord);
        } else if (levelIndex == 5) {

            pendingWord = "COOL";
            wordDisplay.setText(pendingWord);
        }
        // The centre letter shows which tile to tap next. It hides after 900 ms unless a matching
        // tap hides it first.
        centerLetter.setVisibility(View.VISIBLE);
        centerLetter.setText(pendingWord.charAt(0) + "");
        centerLetter.startAnimation(middleAnimation);
        centerHandler = new Handler();
        centerHandler.postDelayed(new Runnable() {
            public void run() {

                centerHandler.removeCallbacks(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                centerLetter.clearAnimation();
                centerLetter.setVisibility(View.GONE);
            }
        }, 900);
    }

    /**
     * First of two deal phases. It gives tiles A–E and K–M new random letters, makes all thirteen
     * clickable, resets the picked flags of the re-lettered tiles and restarts the animations.
     * After 850 ms on dealHandler it runs dealSecondRowLetters, which in turn schedules this
     * method again.
     */
    private void dealFirstRowLetters() {
        dealHandler.removeCallbacks(new Runnable() {
            @Override
            public void run() {

            }
        });
        // Tiles F to J keep their letters in this phase; dealSecondRowLetters re-letters them.
        tileA.setText((char) nextTileLetterCode() + "");
        tileB.setText((char) nextTileLetterCode() + "");
        tileC.setText((char) nextTileLetterCode() + "");
        tileD.setText((char) nextTileLetterCode() + "");
        tileE.setText((char) nextTileLetterCode() + "");
        tileK.setText((char) nextTileLetterCode() + "");
        tileL.setText((char) nextTileLetterCode() + "");
        tileM.setText((char) nextTileLetterCode() + "");
        // Clickable is restored on all thirteen tiles, including F to J, whose letters do not
        // change here.
        tileA.setClickable(true);
        tileB.setClickable(true);
        tileC.setClickable(true);
        tileD.setClickable(true);
        tileE.setClickable(true);
        tileF.setClickable(true);
        tileG.setClickable(true);
        tileH.setClickable(true);
        tileI.setClickable(true);
        tileJ.setClickable(true);
        tileK.setClickable(true);
        tileL.setClickable(true);
        tileM.setClickable(true);
        // Flags for F to J are not reset here, so a tile from that row picked since the last
        // second-row deal gets no animation below.
        tileAPicked = 0;
        tileBPicked = 0;
        tileCPicked = 0;
        tileDPicked = 0;
        tileEPicked = 0;
        tileKPicked = 0;
        tileLPicked = 0;
        tileMPicked = 0;
        // For A–E and K–M these checks always pass, because the flags were just set to 0; only
        // tiles F to J can be skipped.
        if (tileAPicked == 0) {
            tileA.startAnimation(sb1Animation);
        }
        if (tileBPicked == 0) {
            tileB.startAnimation(sb2Animation);
        }
        if (tileCPicked == 0) {
            tileC.startAnimation(sb3Animation);
        }
        if (tileDPicked == 0) {
            tileD.startAnimation(sb4Animation);
        }
        if (tileEPicked == 0) {
            tileE.startAnimation(sb5Animation);
        }
        if (tileFPicked == 0) {
            tileF.startAnimation(bs1Animation);
        }
        if (tileGPicked == 0) {
            tileG.startAnimation(bs2Animation);
        }
        if (tileHPicked == 0) {
            tileH.startAnimation(bs3Animation);
        }
        if (tileIPicked == 0) {
            tileI.startAnimation(bs4Animation);
        }
        if (tileJPicked == 0) {
            tileJ.startAnimation(bs5Animation);
        }
        if (tileKPicked == 0) {
            tileK.startAnimation(sb1Animation);
        }
        if (tileLPicked == 0) {
            tileL.startAnimation(sb2Animation);
        }
        if (tileMPicked == 0) {
            tileM.startAnimation(sb3Animation);
        }

        // 850 ms later the second row is dealt, so a full cycle of both phases takes 1700 ms.
        dealHandler.postDelayed(new Runnable() {
            public void run() {
                dealHandler.removeCallbacks(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                dealSecondRowLetters();
            }
        }, 850);
    }

    // Random capital letter code, never G, H, P, Q, S, V, X or Z
    private int nextTileLetterCode() {
        // nextInt(26) gives 0 to 25, so randomNum is 1 to 26 and letterCode is 65 to 90, the ASCII
        // codes for A to Z.
        int randomNum = random.nextInt(26) + 1;
        if (randomNum == 27) {
            randomNum = 26;
        }
        int letterCode = randomNum + 64;
        // A rejected code triggers a fresh draw by recursion. The recursive call returns only an
        // accepted code, so the loop body runs at most once, and each of the 18 allowed letters is
        // equally likely.
        while (letterCode == 71 || letterCode == 72 || letterCode == 80 || letterCode == 81 || letterCode == 83 || letterCode == 86 || letterCode == 88 || letterCode == 90) {
            letterCode = nextTileLetterCode();
        }
        return letterCode;
    }

    /**
     * Second deal phase. It re-letters tiles F to J, resets their picked flags, switches every row
     * to the other animation set, and after 850 ms on refreshHandler calls dealFirstRowLetters
     * again. It does not touch clickable state, so tiles picked since the first phase stay
     * disabled until the next first phase.
     */
    private void dealSecondRowLetters() {
        tileF.setText((char) nextTileLetterCode() + "");
        tileG.setText((char) nextTileLetterCode() + "");
        tileH.setText((char) nextTileLetterCode() + "");
        tileI.setText((char) nextTileLetterCode() + "");
        tileJ.setText((char) nextTileLetterCode() + "");
        tileFPicked = 0;
        tileGPicked = 0;
        tileHPicked = 0;
        tileIPicked = 0;
        tileJPicked = 0;

        // Flags for A–E and K–M keep whatever taps set since dealFirstRowLetters, so those tiles
        // are not re-animated if picked in between.
        if (tileAPicked == 0) {
            tileA.startAnimation(bs1Animation);
        }
        if (tileBPicked == 0) {
            tileB.startAnimation(bs2Animation);
        }
        if (tileCPicked == 0) {
            tileC.startAnimation(bs3Animation);
        }
        if (tileDPicked == 0) {
            tileD.startAnimation(bs4Animation);
        }
        if (tileEPicked == 0) {
            tileE.startAnimation(bs5Animation);
        }
        if (tileFPicked == 0) {
            tileF.startAnimation(sb1Animation);
        }
        if (tileGPicked == 0) {
            tileG.startAnimation(sb2Animation);
        }
        if (tileHPicked == 0) {
            tileH.startAnimation(sb3Animation);
        }
        if (tileIPicked == 0) {
            tileI.startAnimation(sb4Animation);
        }
        if (tileJPicked == 0) {
            tileJ.startAnimation(sb5Animation);
        }
        if (tileKPicked == 0) {
            tileK.startAnimation(bs1Animation);
        }
        if (tileLPicked == 0) {
            tileL.startAnimation(bs2Animation);
        }
        if (tileMPicked == 0) {
            tileM.startAnimation(bs3Animation);
        }

        // Uses refreshHandler rather than dealHandler; onKeyDown clears both, so the loop stops
        // whichever phase is pending.
        refreshHandler.postDelayed(new Runnable() {
            public void run() {
                dealFirstRowLetters();
            }
        }, 850);
    }

    /**
     * Order matters here. The handlers, views, animations and random must all exist before
     * bindTileListeners and dealFirstRowLetters use them, and the deal loop starts at once, before
     * the player presses start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        interstitialAd = new InterstitialAd(getBaseContext());
        adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.loadAd(adRequest);
        // When the ad closes, the music that was stopped before show() is restarted and a new ad
        // is requested for the next ending.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                playBackgroundMusic();
                interstitialAd.loadAd(adRequest);
                super.onAdClosed();
            }
        });
        // Built before any PrefStore read, which happens only once a level starts.
        new PrefStoreConfig.Builder(getApplicationContext()).setEnabled(true).build();
        dealHandler = new Handler();
        refreshHandler = new Handler();
        centerHandler = new Handler();
        tileA = findViewById(R.id.a);
        tileB = findViewById(R.id.b);
        tileC = findViewById(R.id.c);
        tileD = findViewById(R.id.d);
        tileE = findViewById(R.id.e);
        tileF = findViewById(R.id.f);
        tileG = findViewById(R.id.g);
        tileH = findViewById(R.id.h);
        tileI = findViewById(R.id.i);
        tileJ = findViewById(R.id.j);
        tileK = findViewById(R.id.k);
        tileL = findViewById(R.id.l);
        tileM = findViewById(R.id.m);
        levelOne = findViewById(R.id.one);
        levelTwo = findViewById(R.id.two);
        levelThree = findViewById(R.id.three);
        levelFour = findViewById(R.id.four);
        playButton = findViewById(R.id.play);
        motivationText = findViewById(R.id.intsMoti);
        gotchaButton = findViewById(R.id.intrGotcha);
        levelsLayout = findViewById(R.id.relative);
        wordDisplay = findViewById(R.id.textView2);
        centerLetter = findViewById(R.id.center);
        startButton = findViewById(R.id.textView3);
        overlayLayout = findViewById(R.id.relative1);
        middleAnimation = AnimationUtils.loadAnimation(this, R.anim.middle);
        // Both start hidden: the centre letter appears only when a letter is flashed, and the
        // level panel only after a word is finished.
        centerLetter.setVisibility(View.GONE);
        levelsLayout.setVisibility(View.GONE);
        sb1Animation = AnimationUtils.loadAnimation(this, R.anim.sb1);
        sb2Animation = AnimationUtils.loadAnimation(this, R.anim.sb2);
        sb3Animation = AnimationUtils.loadAnimation(this, R.anim.sb3);
        sb4Animation = AnimationUtils.loadAnimation(this, R.anim.sb4);
        sb5Animation = AnimationUtils.loadAnimation(this, R.anim.sb5);
        bs1Animation = AnimationUtils.loadAnimation(this, R.anim.bs1);
        bs2Animation = AnimationUtils.loadAnimation(this, R.anim.bs2);
        bs3Animation = AnimationUtils.loadAnimation(this, R.anim.bs3);
        bs4Animation = AnimationUtils.loadAnimation(this, R.anim.bs4);
        bs5Animation = AnimationUtils.loadAnimation(this, R.anim.bs5);
        random = new Random();
        bindTileListeners();
        dealFirstRowLetters();

        // getString returns the default when nothing is stored, so the intro text and gotcha
        // button show on each launch until gotcha has saved a value.
        String introMarker = getSharedPreferences("S", MODE_PRIVATE).getString("S","");
        if(introMarker.equals("")){
            motivationText.setVisibility(View.VISIBLE);
            gotchaButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The back key stops both deal handlers so that no deal callback runs after finishing. It
        // then closes every activity of the task with finishAffinity on API 16 and later, or ends
        // the process on older versions. false is returned for every key, so none is reported as
        // consumed.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                dealHandler.removeCallbacksAndMessages(null);
                refreshHandler.removeCallbacksAndMessages(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    finishAffinity();
                else
                    System.exit(0);
                return false;
        }
        return false;
    }

    @Override
    protected void onStart() {
        // Music starts on every onStart; playBackgroundMusic releases any previous player first.
        playBackgroundMusic();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the player without releasing it; the next onStart's playBackgroundMusic releases
        // this player before creating another.
        backgroundMusic.stop();
        super.onStop();
    }
}
