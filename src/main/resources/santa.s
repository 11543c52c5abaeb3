# the helper in the board's bottom-right corner, frames 0..8
/santa0.png
/santa1.png
0 0 0 40 50 -44 -54
0 0 0 40 48 -44 -52
0 0 0 40 50 -44 -54
0 0 0 40 48 -44 -52
0 0 0 40 50 -44 -54
0 0 0 40 48 -44 -52
0 0 0 40 50 -44 -54
0 0 0 40 48 -44 -52
1 0 0 40 50 -44 -54
