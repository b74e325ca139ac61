/*
 * Stand-in for the native chess diagram recogniser (libchess_reader_pict), which is not part of
 * this project. It reads a plain drawn diagram, not a photograph:
 * the gray frame (one unsigned byte a pixel, row by row) is the board, 8 x 8 equal squares with
 * rank 8 at the top and file a at the left. In a square, pixels darker than 64 are black ink and
 * pixels lighter than 192 white ink; the colour with more ink names the side, and the share of the
 * square it covers names the piece: under 1/10 empty, then P, N, B, R, Q for each further tenth
 * and K from 6/10 on. The answer is "N" when no piece is found, else "S" (side to move not read),
 * four castling flags (KQkq or '-') and the FEN placement.
 */
#include <jni.h>
#include <stdlib.h>

static char readSquare(const unsigned char *pixels, int width, int height, int rank, int file)
{
    int x0 = file * width / 8, x1 = (file + 1) * width / 8;
    int y0 = rank * height / 8, y1 = (rank + 1) * height / 8;
    int black = 0, white = 0, x, y, ink, tenths;

    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            unsigned char gray = pixels[y * width + x];
            if (gray < 64)
                black++;
            else if (gray > 192)
                white++;
        }
    }
    ink = black > white ? black : white;
    tenths = ink * 10 / ((x1 - x0) * (y1 - y0));
    if (tenths < 1)
        return 0;
    if (tenths > 6)
        tenths = 6;
    return (black > white ? "pnbrqk" : "PNBRQK")[tenths - 1];
}

JNIEXPORT jstring JNICALL Java_com_rentenia_chessocrpict_CamaraPreview_add(JNIEnv *env, jclass cls,
        jint width, jint height, jint demoMode, jbyteArray input)
{
    char board[8][8], answer[5 + 72], *out;
    unsigned char *pixels;
    int rank, file, empty, pieces = 0;

    if (input == NULL || width < 8 || height < 8 || (*env)->GetArrayLength(env, input) < width * height)
        return (*env)->NewStringUTF(env, "N");
    pixels = (unsigned char *) (*env)->GetByteArrayElements(env, input, NULL);
    for (rank = 0; rank < 8; rank++)
        for (file = 0; file < 8; file++)
            if ((board[rank][file] = readSquare(pixels, width, height, rank, file)) != 0)
                pieces++;
    (*env)->ReleaseByteArrayElements(env, input, (jbyte *) pixels, JNI_ABORT);
    if (pieces == 0)
        return (*env)->NewStringUTF(env, "N");

    answer[0] = 'S';
    answer[1] = board[7][4] == 'K' && board[7][7] == 'R' ? 'K' : '-';
    answer[2] = board[7][4] == 'K' && board[7][0] == 'R' ? 'Q' : '-';
    answer[3] = board[0][4] == 'k' && board[0][7] == 'r' ? 'k' : '-';
    answer[4] = board[0][4] == 'k' && board[0][0] == 'r' ? 'q' : '-';
    out = answer + 5;
    for (rank = 0; rank < 8; rank++) {
        empty = 0;
        for (file = 0; file < 8; file++) {
            if (board[rank][file] == 0) {
                empty++;
                continue;
            }
            if (empty > 0)
                *out++ = (char) ('0' + empty);
            empty = 0;
            *out++ = board[rank][file];
        }
        if (empty > 0)
            *out++ = (char) ('0' + empty);
        if (rank < 7)
            *out++ = '/';
    }
    *out = '\0';
    return (*env)->NewStringUTF(env, answer);
}
