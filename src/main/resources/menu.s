# the menu's sheet: parts, then frames as "part x y w h dx dy"
/menu0.png
/menu1.png
/menu2.png
/menu3.png
/menu4.png
# 0 title, 1 row, 2 selected row, 3 marker, 4 background tile
0 0 0 200 76 -100 0
1 0 0 200 30 -100 -15
2 0 0 200 30 -100 -15
3 0 0 12 12 -12 -6
4 0 0 64 64 0 0
